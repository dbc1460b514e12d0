package com.huawei.utcore.java.agent.tool;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * create_fix_plan: records the model's fix plan and hands it back with the next request, so the
 * following fix steps can follow it.
 */
public class CreateFixPlanTool extends AbstractTool {
    @Override
    public Map<String, Object> execute() {
        String fixPlan = xmlParser.getFixPlan();
        if (StringUtils.isBlank(fixPlan)) {
            taskParameters.put("fix_plan", "");
            taskParameters.put("tool_result_scene", "create_fix_plan_empty");
            return taskParameters;
        }
        taskParameters.put("fix_plan", fixPlan);
        taskParameters.put("tool_result_scene", "create_fix_plan_success");
        return taskParameters;
    }

    @Override
    public String toString() {
        return "CreateFixPlanTool()";
    }
}
