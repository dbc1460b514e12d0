package com.huawei.utcore.java.agent.bean;

import lombok.Data;

/**
 * State of a test file at one point of the fix trail: its text and its compile and execution error
 * counts (-1 = not measured).
 */
@Data
public class Snapshot {
    private String testFileContent;

    private int compileErrorNum = -1;

    private int executeErrorNum = -1;
}
