/*
 * Reports a test file that is already written to the per-project WorkFlowContext. It returns the
 * file text with line numbers and compiles the file synchronously, blocking until the errors are
 * collected. It then records the joined error text in both taskParameters and the context, so the
 * context always holds the result of the latest write.
 */
package com.huawei.utcore.java.agent.tool.generate;

import com.huawei.utcore.common.bean.UTFixErrorsMsg;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProcessUtil;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.util.AgentPreProcessSubUtil;
import com.huawei.utcore.java.agent.util.CompileUtil;
import com.huawei.utcore.java.agent.util.ContentUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * write_to_file: WriteToFileHandler has already written (or merged) the test file. The tool
 * compiles it and reports the numbered code and its compile errors, which also become the
 * context's error message for a following fix_test_code.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class WriteToFileTool extends GenerateAbstractTool {
    @Override
    public Map<String, Object> execute() {
        Project project = xmlParser.getProject();
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        PsiFile testFile = context.getTestFile();
        // The path is echoed even when the write failed, so the model sees which file is meant.
        taskParameters.put("path", xmlParser.getPath());
        // No test file in the context means the write did not happen, so nothing is compiled.
        if (testFile == null) {
            taskParameters.put("tool_result_scene", "write_to_file_failed");
            return taskParameters;
        }
        // Numbering the text lets later repair actions refer to these line numbers; PSI text is
        // read under a read action.
        taskParameters.put("test_code", ContentUtil.addLineNumber(ReadAction.compute(testFile::getText)));
        // The lambda fills this list, and it is read only after the synchronous run has returned.
        List<UTFixErrorsMsg> dtErrors = new ArrayList<>();
        ProcessUtil.runProcessWithProgressSynchronously(project,
                () -> dtErrors.addAll(CompileUtil.getUTFixErrors(testFile)));
        LogUtil.info("write_to_file compile errors: {}", dtErrors.size());
        if (dtErrors.isEmpty()) {
            taskParameters.put("error_msg", "");
            // Clearing the message keeps errors from an earlier write from reaching a later fix.
            context.setErrorMsg("");
            taskParameters.put("tool_result_scene", "write_to_file_success");
        } else {
            // The errors are joined into one string, used as the model's reply and as the
            // context's stored message.
            String errorMsg = AgentPreProcessSubUtil.concatenateErrorMsgs(dtErrors);
            taskParameters.put("error_msg", errorMsg);
            context.setErrorMsg(errorMsg);
            taskParameters.put("tool_result_scene", "write_to_file_with_compilation_error");
        }
        return taskParameters;
    }
}
