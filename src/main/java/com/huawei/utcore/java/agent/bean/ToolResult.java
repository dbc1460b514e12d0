package com.huawei.utcore.java.agent.bean;

import lombok.Data;

/**
 * Result of one tool call reported to the model: tool name, its arguments and the result (JSON text
 * of a {@link ToolExecuteResult}).
 */
@Data
public class ToolResult {
    private String name;

    private String arguments;

    private String result;
}
