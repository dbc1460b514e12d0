package com.huawei.utcore.java.agent.bean;

import lombok.Data;

/**
 * Result of compiling a test file: exit code (0 = no errors), compile code (non-zero when the compile
 * could not run), the error list as text, the number of errors and of test cases with errors, and
 * the test file cut down to the failing test cases.
 */
@Data
public class CompileResult {
    private int exitCode;

    private int compileCode;

    private String compileMessage;

    private int compileErrorCount;

    private int compileErrorCaseCount;

    private String cropTestFileContent;
}
