package com.huawei.utcore.java.agent.util;

import java.util.Map;

/**
 * Classifies the error message of a fix request so the prompt can pick the matching guidance.
 */
public class ErrorParserUtil {
    /**
     * Key of the added prompt variable.
     */
    public static final String ERROR_TYPE = "error_type";

    /**
     * Adds error_type for a non-blank error_msg: "build_error" for a Maven run that failed before
     * the tests ("EXEC FAILED"), "execute_error" for failing tests ("Test failed"), "compile_error"
     * otherwise (javac-style "path:line: error: ..." messages). Nothing is added without a message.
     *
     * @param taskParameters the request variables
     */
    public static void parseAndAddErrorType(Map<String, Object> taskParameters) {
        Object value = taskParameters.get("error_msg");
        if (value == null || String.valueOf(value).isBlank()) {
            return;
        }
        String errorMsg = String.valueOf(value).trim();
        if (errorMsg.startsWith("EXEC FAILED")) {
            taskParameters.put(ERROR_TYPE, "build_error");
        } else if (errorMsg.startsWith("Test failed")) {
            taskParameters.put(ERROR_TYPE, "execute_error");
        } else {
            taskParameters.put(ERROR_TYPE, "compile_error");
        }
    }
}
