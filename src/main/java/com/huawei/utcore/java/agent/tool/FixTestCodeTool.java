/*
 * Applies the repair actions parsed from the agent's reply to the test file text. It writes the
 * result into the workflow's test file, reformats it, and returns the line-numbered fixed code
 * with the fix_test_code scene.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.Snapshot;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.util.ApplyFixUtil;
import com.huawei.utcore.java.agent.util.ContentUtil;
import com.huawei.utcore.java.agent.util.SnapshotUtil;
import com.huawei.utcore.java.utils.BuildUtil;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FixTestCodeTool extends AbstractTool {
    @Override
    public Map<String, Object> execute() {
        String testFileContent = xmlParser.getTestFileContent();
        List<RepairAction> repairActions = xmlParser.getRepairActions();
        String testCode;
        // Any failure while applying the repairs is logged and the original text is kept, so the
        // file is rewritten with its unchanged content and the tool still returns normally.
        try {
            testCode = ApplyFixUtil.applyFix(testFileContent, repairActions);
        } catch (Exception e) {
            LogUtil.error("ApplyFixUtil_applyFix_error", e);
            testCode = testFileContent;
        }
        // The numbered test_code comes from the fix result before saving and reformatting, so its
        // layout can differ from the reformatted file.
        String testCodeAddLineNum = ContentUtil.addLineNumber(testCode);
        taskParameters.put("test_code", testCodeAddLineNum);
        taskParameters.put("tool_result_scene", "fix_test_code");

        Project project = xmlParser.getProject();
        PsiFile testFile = WorkFlowContext.getInstance(project).getTestFile();
        // Saving has to come before reformat, because reformatting works on the test file's
        // current content.
        ContentUtil.saveDocumentContent(testFile, testCode);
        // format java code
        PostProcessUtil.reformat(testFile);

        return taskParameters;
    }

    private void updateSnapshot(Project project, PsiFile testFile) {
        // 收集测试文件编译结果
        List<UTErrorMsg> errors = BuildUtil.getErrors(testFile);

        // 返回编译错误信息
        if (!errors.isEmpty()) {
            String errorMsg = errors.stream()
                    .map(UTErrorMsg::getErrorMsg)
                    .collect(Collectors.joining("\n"));
            taskParameters.put("error_msg", errorMsg);
            taskParameters.put("tool_result_scene", "fix_test_code_with_compilation_error");
        } else {
            // 返回成功信息
            taskParameters.put("error_msg","");
            taskParameters.put("tool_result_scene", "fix_test_code_with_no_compilation_error");
        }
        Snapshot newSnapShot = new Snapshot();
        newSnapShot.setCompileErrorNum(errors.size());
        newSnapShot.setExecuteErrorNum(-1);
        SnapshotUtil.refreshSnapshot(project, newSnapShot);
    }

    @Override
    public String toString() {
        return "FixTestCodeTool()";
    }

    @Override
    public boolean equals(Object o) {
        // Uses the canEqual pattern, so a subclass that narrows canEqual stays unequal in both
        // directions. Remaining comparison and hashing are delegated to AbstractTool.
        if (o == this) return true;
        if (!(o instanceof FixTestCodeTool)) return false;
        FixTestCodeTool other = (FixTestCodeTool) o;
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof FixTestCodeTool;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
