package com.huawei.utcore.java.agent.bean;

/**
 * Stage of the generation workflow.
 */
public enum Stage {
    DESIGN,
    GENERATE,
    FIX,
    REVIEW,
    MUTATION,
    INCR_GENERATE,
    REPORT,
    END
}
