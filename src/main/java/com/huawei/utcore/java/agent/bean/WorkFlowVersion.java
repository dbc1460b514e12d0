package com.huawei.utcore.java.agent.bean;

/**
 * Workflow variant: V1 is the chat flow with XML replies, V2 the tool-calling flow.
 */
public enum WorkFlowVersion {
    V1,
    V2
}
