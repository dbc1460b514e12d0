package com.huawei.utcore.java.agent.tool.generate;

import com.huawei.utcore.java.agent.bean.WorkFlowContext;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

/**
 * create_plan: records the model's test plan and answers with it and the test file path the code
 * has to be written to.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CreatePlanTool extends GenerateAbstractTool {
    @Override
    public Map<String, Object> execute() {
        String plan = xmlParser.getPlan();
        taskParameters.put("plan", plan == null ? "" : plan);
        taskParameters.put("test_file_path", WorkFlowContext.getInstance(xmlParser.getProject()).getTestFilePath());
        taskParameters.put("tool_result_scene", StringUtils.isBlank(plan) ? "create_plan_empty" : "create_plan_success");
        return taskParameters;
    }
}
