package com.huawei.utcore.java.agent.tool.generate;

import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.constant.Constant;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * attempt_completion of the generation flow: the model is done; the generation loop stops. A
 * sub-agent reports the end to its code agent.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AttemptCompletionTool extends GenerateAbstractTool {
    @Override
    public Map<String, Object> execute() {
        taskParameters.put("tool_result_scene", "attempt_completion");
        taskParameters.put(Constant.SHOULD_STOP, true);
        WorkFlowContext context = WorkFlowContext.getInstance(xmlParser.getProject());
        if (context.isSubAgent() && context.getCodeAgentSendModelRequestAsync() != null) {
            context.getCodeAgentSendModelRequestAsync().accept(xmlParser.getProject(), context.getMessageObj(),
                    "Success: generate test code success, test file: " + context.getTestFilePath());
        }
        return taskParameters;
    }
}
