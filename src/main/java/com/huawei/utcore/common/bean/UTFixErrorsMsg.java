package com.huawei.utcore.common.bean;

import lombok.Data;

/**
 * One compile error of a test file to be fixed: 1-based start line and column, the compiler's text and
 * the message prepared for the fix prompt.
 */
@Data
public class UTFixErrorsMsg {
    private int startErrorLineNum;

    private int startErrorColNum;

    private String errorInfo;

    private String processedErrorMsg;
}
