/*
 * Builds six method results with fixed magnitudes, converts the report to its external JSON form
 * and checks the counts under "testExecutionResult".
 */
package com.huawei.utcore.java.agent.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.intellij.execution.testframework.sm.runner.states.TestStateInfo.Magnitude;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The report's tallies of the test method results. */
class TestExecutionReportTest {
    @Test
    void talliesEachStateOnce() {
        // Two passed results and one each of failed, error, ignored and skipped.
        List<TestMethodExecutionResult> results = Stream.of(Magnitude.PASSED_INDEX, Magnitude.PASSED_INDEX,
                Magnitude.FAILED_INDEX, Magnitude.ERROR_INDEX, Magnitude.IGNORED_INDEX, Magnitude.SKIPPED_INDEX)
            .map(magnitude -> TestMethodExecutionResult.builder().testMethodName("t").magnitude(magnitude).build())
            .collect(Collectors.toList());
        JSONObject tallies = TestExecutionReport.builder().methodExecutionResultList(results).build()
            .convertToExternalFormat().getJSONObject("testExecutionResult");
        // Six results give total 6 and compiled 6. Failed is 2, so the error result is counted
        // with the failure. Ignored and skipped stay separate at 1 each.
        assertEquals(List.of(6, 2, 2, 1, 1, 6), Stream.of("total", "passed", "failed", "ignored", "skipped", "compiled")
            .map(tallies::getIntValue).collect(Collectors.toList()));
    }
}
