/*
 * Checks a write-to-file tool call against the workflow's expected test file, then writes the
 * call's content there. The path tag is made absolute, slash-normalized, stored on the parser and
 * compared with WorkFlowContext's test file path. A mismatch records an error scene in
 * taskParameters. On a match, the content is merged into an existing Java test file or written as
 * a new file, and the resulting PSI file is stored back in the context.
 */
package com.huawei.utcore.java.agent.handler.genarate;

import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.PsiFileUtil;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.parser.generate.GenerateXmlParser;
import com.huawei.utcore.java.agent.util.CheckUtils;
import com.huawei.utcore.java.agent.util.PathUtil;
import com.huawei.utcore.java.agent.util.UTFixXmlParseUtil;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Represents the handler of write to file tool.
 */
public class WriteToFileHandler implements ToolHandler {
    private static final Set<String> REQUIRED_TAGS = Set.of("path", "content");

    @Override
    public void handle(Element toolCallNode, GenerateXmlParser xmlParser, Map<String, Object> taskParameters) {
        Set<String> childTags = UTFixXmlParseUtil.getTagsName(toolCallNode);
        if (!CheckUtils.checkRequiredTags(childTags, REQUIRED_TAGS, taskParameters)) {
            return;
        }
        String testFilePathTag = UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "path");
        Project project = xmlParser.getProject();
        testFilePathTag = PathUtil.getAbsolutePath(project, testFilePathTag);
        // Backslashes become forward slashes on both paths, so the comparison below ignores
        // separator style; for example, C:\p\FooTest.java and C:/p/FooTest.java compare equal.
        testFilePathTag = testFilePathTag.replace("\\", "/");
        // The path is stored before the check, so the parser keeps it even when the call is
        // rejected.
        xmlParser.setPath(testFilePathTag);

        WorkFlowContext context = WorkFlowContext.getInstance(project);
        String testFilePath = context.getTestFilePath();
        testFilePath = testFilePath.replace("\\", "/");
        if (!testFilePathTag.equals(testFilePath)) {
            taskParameters.put("response_error_scene", "write_test_code_path_is_invalid");
            taskParameters.put("test_code_path", testFilePath);
            return;
        }
        String newTestCode = UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "content");
        xmlParser.setTestCode(newTestCode);

        File file = new File(testFilePath);
        if (file.exists()) {
            PsiFile testFile = FileUtils.getPsiFile(file, project);
            // The new content is parsed into an in-memory Java file. The merge runs only when both
            // sides are Java files; otherwise the file on disk is left as it was.
            PsiFile newTestFile = PsiFileUtil.createPsiJavaFile(project, "Test.java", newTestCode);
            if (testFile instanceof PsiJavaFile && newTestFile instanceof PsiJavaFile) {
                WriteCommandAction.runWriteCommandAction(project, () -> {
                    try {
                        PostProcessUtil.mergeTestFile((PsiJavaFile) testFile, (PsiJavaFile) newTestFile);
                    } catch (Throwable e) {
                        // Failures during the merge are logged and swallowed inside the write
                        // action rather than passed to the caller.
                        LogUtil.error("mergeTestFile ", e);
                    }
                });
            }
        } else {
            FileUtils.writeFile(file, newTestCode);
            VirtualFile virtualFile = FileUtils.getVirtualFile(file, true);
            // The virtual file system is refreshed so that the PSI lookup below can see the new
            // file; opening it in the editor is deferred to the UI thread.
            FileUtils.forceSyncRefresh(virtualFile);
            ApplicationManager.getApplication().invokeLater(() -> FileUtils.openFile(virtualFile, project));
        }

        // The PSI file is looked up again after either branch, so the context holds the file as it
        // now stands.
        PsiFile testFile = FileUtils.getPsiFile(file, project);
        context.setTestFile(testFile);
        LogUtil.info("工具调用输出正确: {}", xmlParser.getToolName());
    }
}
