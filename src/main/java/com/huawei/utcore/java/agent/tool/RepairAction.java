package com.huawei.utcore.java.agent.tool;

import lombok.Data;

/**
 * One {@code <repair_action>} of a fix_test_code or fix_build_file call. Line numbers are 1-based
 * and refer to the numbered text the model received (test_code or the build file).
 * <ul>
 *     <li>replace: lines startLine..endLine become code</li>
 *     <li>insert: code is inserted before startLine (startLine = last line + 1 appends)</li>
 *     <li>delete: lines startLine..endLine are removed</li>
 * </ul>
 */
@Data
public class RepairAction {
    public static final String REPLACE = "replace";

    public static final String INSERT = "insert";

    public static final String DELETE = "delete";

    private String operation;

    private int startLine;

    private int endLine;

    private String code;

    /**
     * The lines startLine..endLine of the file the action was parsed against (empty for insert).
     */
    private String originalCode;
}
