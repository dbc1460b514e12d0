package com.huawei.utcore.java.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * The user's own rules for the three model tasks (plan, code generation, code fixing), from the
 * project's DTAgent rules file.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserRules {
    private String genPlan = "";

    private String genCode = "";

    private String fixCode = "";

    /**
     * Puts the rules into the task parameters as prompt variables; a missing rule is "".
     *
     * @param taskParameters task parameters
     */
    public void saveUserRulesToMap(Map<String, Object> taskParameters) {
        taskParameters.put("user_gen_plan_rules", genPlan == null ? "" : genPlan);
        taskParameters.put("user_gen_code_rules", genCode == null ? "" : genCode);
        taskParameters.put("user_fix_code_rules", fixCode == null ? "" : fixCode);
    }
}
