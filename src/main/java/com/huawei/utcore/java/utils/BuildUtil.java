/*
 * Compiles a test file and reports either its compile errors or its test run output. getErrorMsg
 * first applies Workflow.localFix against the source method held in the project's WorkFlowContext.
 * It writes the fixed text back only when it differs, then compiles through getErrors and runs the
 * tests only if compilation produced no errors.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.util.CompileUtil;
import com.huawei.utcore.java.agent.util.RunTestUtil;
import com.huawei.utcore.java.agent.util.Workflow;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.stream.Collectors;

public class BuildUtil {

    /**
     * 编译 获取编译错误消息
     */
    public static List<UTErrorMsg> getErrors(PsiFile testFile) {
        return CompileUtil.getErrors(testFile);
    }

    /**
     * 本地修复后编译，有编译错误时返回错误消息，否则返回测试运行结果
     */
    public static String getErrorMsg(PsiFile testFile) {
        Project project = testFile.getProject();
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);

        String fixedCode = Workflow.localFix(testFile.getText(), workFlowContext.getSourceMethod());
        LogUtil.info("fixedCode_in_getErrorMsg: {}", fixedCode);
        // The document is saved only when the local fix changed something, and this happens before
        // compiling so that the reported errors describe the fixed code.
        if (!fixedCode.equals(testFile.getText())) {
            com.huawei.utcore.java.agent.util.ContentUtil.saveDocumentContent(testFile.getVirtualFile(), fixedCode,
                    project);
        }

        List<UTErrorMsg> errors = getErrors(testFile);
        // Compile errors are joined one per line and returned in place of a test run; tests
        // execute only when the error list is empty.
        if (!errors.isEmpty()) {
            return errors.stream()
                    .map(UTErrorMsg::getErrorMsg)
                    .collect(Collectors.joining("\n"));
        }

        return RunTestUtil.runTest(testFile);
    }
}
