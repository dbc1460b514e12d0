package com.huawei.utcore.java.agent.bean;

import lombok.Data;

import java.util.List;

/**
 * Recorded run data of a method for the prompt: sample argument lists, sample return values and the
 * mock traces (recorded calls of its callees, then one entry per sample).
 */
@Data
public class DTMockTraceTemplate {
    private List<String> paramValue;

    private List<String> returnValue;

    private List<String> mockTrace;
}
