/*
 * Runs fix_build_file. It resolves the build file path against the project root, applies the
 * parser's repair actions to the file's text with ApplyFixUtil, writes the result back through the
 * document, and re-imports the owning module before replying. The reply always carries
 * build_file_path and a tool_result_scene. After a success or a rejected edit it also carries the
 * numbered build file text, which is the text the model's next line numbers refer to.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.util.ApplyFixUtil;
import com.huawei.utcore.java.agent.util.ContentUtil;
import com.huawei.utcore.java.agent.util.FileUtil;
import com.huawei.utcore.java.agent.util.PitestMavenReloadListener;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * fix_build_file: applies the repair actions that FixBuildFileHandler checked to the build file,
 * saves it and re-imports the Maven project, then shows the model the new build file.
 */
public class FixBuildFileTool extends AbstractTool {
    /**
     * Upper bound on the wait for the re-import. After it the tool replies anyway, and the import
     * may still be running.
     */
    private static final long RELOAD_TIMEOUT_MINUTES = 2;

    @Override
    public Map<String, Object> execute() {
        Project project = xmlParser.getProject();
        // normalize() folds "." and ".." segments, so base /p with "./pom.xml" gives /p/pom.xml.
        String buildFilePath = Paths.get(project.getBasePath(), xmlParser.getBuildFilePath()).normalize().toString();
        taskParameters.put("build_file_path", xmlParser.getBuildFilePath());
        VirtualFile buildFile = FileUtil.getFileByPath(buildFilePath, project);
        if (buildFile == null) {
            taskParameters.put("tool_result_scene", "fix_build_file_not_exist");
            return taskParameters;
        }
        String content = FileUtil.getFileContent(buildFile, project);
        String newContent;
        try {
            // A bad action surfaces as IllegalArgumentException. Nothing is saved, and the model
            // gets the unchanged numbered text together with the error message.
            newContent = ApplyFixUtil.applyFix(content, xmlParser.getRepairActions());
        } catch (IllegalArgumentException e) {
            LogUtil.error("fix build file error", e);
            taskParameters.put("build_file_content", ContentUtil.addLineNumber(content));
            taskParameters.put("fix_build_file_error", e.getMessage());
            taskParameters.put("tool_result_scene", "fix_build_file_failed");
            return taskParameters;
        }
        // The save comes before reload so the re-import reads the edited file.
        ContentUtil.saveDocumentContent(buildFile, newContent, project);
        reload(project, buildFile);
        taskParameters.put("build_file_content", ContentUtil.addLineNumber(newContent));
        taskParameters.put("tool_result_scene", "fix_build_file_success");
        return taskParameters;
    }

    /**
     * Re-imports the module of the build file and waits for the import to finish.
     */
    private static void reload(Project project, VirtualFile buildFile) {
        // When no module owns the file, no re-import runs and the tool still reports success.
        Module module = FileUtil.getModuleByFilePath(project, buildFile.getPath());
        if (module == null) {
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        try {
            // The callback counts the latch down, and await blocks this thread for at most
            // RELOAD_TIMEOUT_MINUTES.
            PitestMavenReloadListener.reloadAndRun(module, done::countDown);
            if (!done.await(RELOAD_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                LogUtil.info("maven reload of {} still running", buildFile.getPath());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The tool still goes on to report success.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LogUtil.error("maven reload error", e);
        }
    }

    @Override
    public String toString() {
        return "FixBuildFileTool()";
    }
}
