package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.CompileResult;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.FileParam;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the best version of the test file seen during a repair (fewest compile errors) and puts
 * it back when a later step makes things worse.
 */
public class RollbackUtil {
    private static final Map<Project, Baseline> BASELINES = new ConcurrentHashMap<>();

    private static class Baseline {
        private final String content;

        private final CompileResult compileResult;

        private Baseline(String content, CompileResult compileResult) {
            this.content = content;
            this.compileResult = compileResult;
        }
    }

    /**
     * Makes the content and its compile result the baseline of the repair.
     *
     * @param content       the test file text
     * @param compileResult its compile result
     * @param project       the project
     */
    public static void updateRepairResult(String content, CompileResult compileResult, Project project) {
        if (content == null || compileResult == null) {
            return;
        }
        BASELINES.put(project, new Baseline(content, compileResult));
    }

    /**
     * Compares a new version with the baseline. A version that is not worse becomes the baseline
     * and its result is returned; a worse one is replaced in the test file by the baseline
     * content, and the baseline result is returned.
     *
     * @param content       the new test file text
     * @param compileResult its compile result
     * @param project       the project
     * @return the result that now describes the test file
     */
    public static CompileResult rollbackRepairResult(String content, CompileResult compileResult, Project project) {
        Baseline baseline = BASELINES.get(project);
        if (baseline == null || !isWorse(compileResult, baseline.compileResult)) {
            updateRepairResult(content, compileResult, project);
            return compileResult;
        }
        LogUtil.info("rollbackRepairResult: {} errors after the step, {} before; restoring the earlier version",
                compileResult.getCompileErrorCount(), baseline.compileResult.getCompileErrorCount());
        restore(baseline.content, project);
        return baseline.compileResult;
    }

    /**
     * At the end of a repair: if the test file now compiles worse than the best kept version, the
     * kept version is written back. The baseline is dropped either way.
     *
     * @param message the host's message (its filePath, or dtMessage.filePath, names the source file)
     * @param project the project
     */
    public static void finalRollback(JSONObject message, Project project) {
        Baseline baseline = BASELINES.remove(project);
        if (baseline == null) {
            return;
        }
        try {
            FileParam fileParam = new FileParam(project, sourcePath(message, project));
            VirtualFile testFile = fileParam.getTestVirtualFile();
            if (testFile == null) {
                return;
            }
            String current = fileParam.getTestFileContent();
            if (baseline.content.equals(current)) {
                return;
            }
            CompileResult currentResult = CompileResult.collectCompileResult(testFile, project, current);
            if (isWorse(currentResult, baseline.compileResult)) {
                LogUtil.info("finalRollback: restoring the version with {} compile errors",
                        baseline.compileResult.getCompileErrorCount());
                ContentUtil.saveDocumentContent(testFile, baseline.content, project);
            }
        } catch (Exception e) {
            LogUtil.error("finalRollback error", e);
        }
    }

    private static String sourcePath(JSONObject message, Project project) {
        if (message != null) {
            if (message.getString("filePath") != null) {
                return message.getString("filePath");
            }
            JSONObject dtMessage = message.getJSONObject("dtMessage");
            if (dtMessage != null && dtMessage.getString("filePath") != null) {
                return dtMessage.getString("filePath");
            }
        }
        return DTAgentPersistentState.getInstance(project).getFilePath();
    }

    private static boolean isWorse(CompileResult result, CompileResult baseline) {
        if (result.getExitCode() == 0) {
            return false;
        }
        return baseline.getExitCode() == 0 || result.getCompileErrorCount() > baseline.getCompileErrorCount();
    }

    private static void restore(String content, Project project) {
        try {
            FileParam fileParam = new FileParam(project, DTAgentPersistentState.getInstance(project).getFilePath());
            VirtualFile testFile = fileParam.getTestVirtualFile();
            if (testFile != null) {
                ContentUtil.saveDocumentContent(testFile, content, project);
            }
        } catch (Exception e) {
            LogUtil.error("rollback error", e);
        }
    }
}
