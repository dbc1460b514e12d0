/*
 * Lists the stages at which an agent run can end, each paired with a camelCase string from
 * getName, such as "firstGenMerged" for FIRST_GEN_MERGED.
 */
package com.huawei.utcore.java.agent.constant;

/**
 * dt-agent 结束状态
 *
 */
public enum DTEndStatus {
    PLAN("plan"),
    FIRST_GEN_MERGED("firstGenMerged"),
    LOCAL_FIXED("localFixed"),
    FIRST_MODEL_FIXED("firstModelFixed"),
    SECOND_MODEL_FIXED("secondModelFixed"),
    ENHANCED_MODEL_FIXED("enhancedModelFixed");

    private final String name;

    DTEndStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
