package com.huawei.utcore.java.agent.tool.generate;

import com.huawei.utcore.java.agent.bean.WorkFlowContext;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

/**
 * output_coverage_improvement_plan: records the model's plan to cover the uncovered lines and
 * answers with it and the test file path to write the extra tests to.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OutputCoverageImprovementPlanTool extends GenerateAbstractTool {
    @Override
    public Map<String, Object> execute() {
        String plan = xmlParser.getImproveTestPlan();
        WorkFlowContext context = WorkFlowContext.getInstance(xmlParser.getProject());
        taskParameters.put("improve_test_plan", plan == null ? "" : plan);
        taskParameters.put("test_file_path", context.getTestFilePath());
        taskParameters.put("uncovered_lines", context.getUncoveredLines());
        taskParameters.put("tool_result_scene", StringUtils.isBlank(plan)
                ? "output_coverage_improvement_plan_empty" : "output_coverage_improvement_plan_success");
        return taskParameters;
    }
}
