/*
 * Records one test method's outcome as an IntelliJ test-state magnitude, with error text and stack
 * trace. error() treats FAILED and ERROR as errors, as the report's failure count does.
 */
package com.huawei.utcore.java.agent.bean;

import com.intellij.execution.testframework.sm.runner.states.TestStateInfo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@AllArgsConstructor
@Data
@Builder
public class TestMethodExecutionResult {
    private String testMethodName;

    private TestStateInfo.Magnitude magnitude;

    private String error;

    private String stacktrace;

    public boolean error() {
        return magnitude == TestStateInfo.Magnitude.FAILED_INDEX || magnitude == TestStateInfo.Magnitude.ERROR_INDEX;
    }

    public String errorMessage() {
        // Needs a non-null magnitude, since it calls name().
        return String.format("Test %s %s: %s%n%s", testMethodName, magnitude.name(), error, stacktrace);
    }
}
