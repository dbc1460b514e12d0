package com.huawei.utcore.java.agent.bean;

import lombok.Data;

/**
 * Outcome of a tool run: its type (e.g. "success") and its result text.
 */
@Data
public class ToolExecuteResult {
    private String type;

    private String excResult;
}
