package com.huawei.utcore.java.agent.tool.generate;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.constant.Constant;
import com.huawei.utcore.java.agent.util.TaskEntry;
import com.intellij.openapi.application.ApplicationManager;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * fix_test_code of the generation flow: hands the written test file to the fix flow (local fix,
 * compile, run, then model fixes), which returns to generation when it ends. The generation loop
 * stops meanwhile.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FixTestCodeTool extends GenerateAbstractTool {
    @Override
    public Map<String, Object> execute() {
        WorkFlowContext context = WorkFlowContext.getInstance(xmlParser.getProject());
        if (context.getTestFile() == null) {
            taskParameters.put("tool_result_scene", "fix_test_code_no_test_file");
            taskParameters.put("test_file_path", context.getTestFilePath());
            return taskParameters;
        }
        taskParameters.put("tool_result_scene", "fix_test_code_start");
        taskParameters.put(Constant.SHOULD_STOP, true);
        // The fix flow sends its own requests, so it starts once this request has been built.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                TaskEntry.fixTestFile(context.getTestFile(), context.getSourceMethod());
            } catch (Exception e) {
                LogUtil.error("fixTestFile error", e);
            }
        });
        return taskParameters;
    }
}
