/*
 * Applies the parsed repair actions to the test file text, saves the result into the workflow's
 * test file and reformats it. It then compiles the fixed text and reports whether compilation
 * errors remain. The outcome goes into taskParameters as fix_test_code_with_compilation_error or
 * fix_test_code_with_no_compilation_error. The same error text, or an empty string, is stored in
 * the shared WorkFlowContext.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.common.bean.UTFixErrorsMsg;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProcessUtil;
import com.huawei.utcore.common.utils.PsiFileUtil;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.util.AgentPreProcessSubUtil;
import com.huawei.utcore.java.agent.util.ApplyFixUtil;
import com.huawei.utcore.java.agent.util.CompileUtil;
import com.huawei.utcore.java.agent.util.ContentUtil;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FixTestCodeToolV2 extends AbstractTool {
    @Override
    public Map<String, Object> execute() {
        String testFileContent = xmlParser.getTestFileContent();
        List<RepairAction> repairActions = xmlParser.getRepairActions();
        // Unlike FixTestCodeTool, a failure while applying repairs is not caught here and
        // propagates out of execute.
        String testCode = ApplyFixUtil.applyFix(testFileContent, repairActions);
        String testCodeAddLineNum = ContentUtil.addLineNumber(ApplyFixUtil.applyFix(testFileContent, repairActions));
        taskParameters.put("test_code", testCodeAddLineNum);
        taskParameters.put("tool_result_scene", "fix_test_code");

        Project project = xmlParser.getProject();
        PsiFile testFile = WorkFlowContext.getInstance(project).getTestFile();
        // Compilation runs on this separate in-memory file, built from the unformatted fix result.
        // Its error positions therefore line up with the numbered test_code, not with the
        // reformatted saved file.
        PsiFile newTestFile = PsiFileUtil.createPsiJavaFile(project, testFile.getName(), testCode);

        VirtualFile testVirtualFile = testFile.getVirtualFile();
        ContentUtil.saveDocumentContent(testVirtualFile, testCode, project);
        // format java code
        PostProcessUtil.reformat(testFile);

        // Filled inside the progress task; runProcessWithProgressSynchronously blocks until
        // compilation ends, so the list is complete when it is checked below.
        List<UTFixErrorsMsg> dtErrors = new ArrayList<>();

        LogUtil.info("in_runProcessWithProgressSynchronously_FixTestCodeToolV2");
        long start = System.currentTimeMillis();
        ProcessUtil.runProcessWithProgressSynchronously(project, () -> {
            dtErrors.addAll(CompileUtil.getUTFixErrors(newTestFile));
        });
        long end = System.currentTimeMillis();
        LogUtil.info("out_runProcessWithProgressSynchronously_FixTestCodeToolV2: {}", end - start);

        // Error texts are merged by concatenateErrorMsgs. This tool refreshes no snapshot; it only
        // updates taskParameters and the context.
        if (!dtErrors.isEmpty()) {
            String errorMsg = AgentPreProcessSubUtil.concatenateErrorMsgs(dtErrors);
            taskParameters.put("error_msg", errorMsg);
            WorkFlowContext.getInstance(project).setErrorMsg(errorMsg);
            taskParameters.put("tool_result_scene", "fix_test_code_with_compilation_error");
        } else {
            // 返回成功信息
            taskParameters.put("error_msg","");
            WorkFlowContext.getInstance(project).setErrorMsg("");
            taskParameters.put("tool_result_scene", "fix_test_code_with_no_compilation_error");
        }
        return taskParameters;
    }

    @Override
    public String toString() {
        return "FixTestCodeToolV2()";
    }

    @Override
    public boolean equals(Object o) {
        // Uses the canEqual pattern: both sides must accept each other as this type, and the rest,
        // including hashCode, is left to AbstractTool.
        if (o == this) return true;
        if (!(o instanceof FixTestCodeToolV2)) return false;
        FixTestCodeToolV2 other = (FixTestCodeToolV2) o;
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof FixTestCodeToolV2;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
