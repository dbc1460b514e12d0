package com.huawei.utcore.common.bean;

import lombok.Data;

/**
 * One compile error of a test file: its 1-based line, the code on that line, the compiler's text and
 * the combined message "line//code // info".
 */
@Data
public class UTErrorMsg {
    private int lineNum;

    private String errorLine;

    private String errorInfo;

    private String errorMsg;

    /**
     * The text sent to the model when errors are joined one after another: one error per line.
     */
    @Override
    public String toString() {
        return errorMsg + System.lineSeparator();
    }
}
