/*
 * Holds one test run's report for a class under test and its test class, with optional coverage
 * counts and per-method results. convertToExternalFormat tallies the per-method magnitudes into an
 * ExternalExecutionResult, stores it on the report, and returns the whole report as a JSONObject.
 * If the list is null or empty, testExecutionResult keeps whatever value it already had.
 */
package com.huawei.utcore.java.agent.bean;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.intellij.execution.testframework.sm.runner.states.TestStateInfo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Objects;

@AllArgsConstructor
@Data
@Builder
public class TestExecutionReport {

    private String className;

    private String testClassName;

    private String methodName;

    private String classPath;

    private String testClassPath;

    private TestExecutionCoverage testExecutionCoverage;

    /**
     * Kept out of the JSON output, so the per-method results reach it only as the counts computed
     * in convertToExternalFormat.
     */
    @JSONField(serialize = false)
    private List<TestMethodExecutionResult> methodExecutionResultList;

    private ExternalExecutionResult testExecutionResult;

    /**
     * Builds the result by serializing this object to a JSON string and parsing it back. It also
     * overwrites testExecutionResult, so each call recomputes the counts from the current list.
     */
    public JSONObject convertToExternalFormat() {
        if (Objects.nonNull(methodExecutionResultList) && !methodExecutionResultList.isEmpty()) {
            ExternalExecutionResult executionResult = new ExternalExecutionResult();
            int total = methodExecutionResultList.size();
            int passed = 0;
            int failed = 0;
            int ignored = 0;
            int skipped = 0;
            for (TestMethodExecutionResult result : methodExecutionResultList) {
                // A null magnitude adds to total but to no counter.
                if (TestStateInfo.Magnitude.PASSED_INDEX.equals(result.getMagnitude())) {
                    passed++;
                }
                // FAILED and ERROR both count as failed. For example, magnitudes PASSED, ERROR,
                // SKIPPED give total 3, passed 1, failed 1, ignored 0, skipped 1. Magnitudes not
                // tested here add only to total.
                if (result.getMagnitude() == TestStateInfo.Magnitude.FAILED_INDEX ||
                        result.getMagnitude() == TestStateInfo.Magnitude.ERROR_INDEX) {
                    failed++;
                }
                if (result.getMagnitude() == TestStateInfo.Magnitude.IGNORED_INDEX) {
                    ignored++;
                }
                if (result.getMagnitude() == TestStateInfo.Magnitude.SKIPPED_INDEX) {
                    skipped++;
                }
            }
            executionResult.setTotal(total);
            executionResult.setPassed(passed);
            executionResult.setFailed(failed);
            executionResult.setIgnored(ignored);
            executionResult.setSkipped(skipped);
            // compiled is set to the number of method results, the same value as total.
            executionResult.setCompiled(total);
            this.testExecutionResult = executionResult;
        }
        return JSONObject.parseObject(JSONObject.toJSONString(this));
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class TestExecutionCoverage {

        private int coveredLines;

        private int totalLines;

        private int coveredMethods;

        private int totalMethods;

        private int coveredBranches;

        private int totalBranches;

        private int killedMutantNum;

        private int totalMutantNum;

        /**
         * Sets only the line counts, so the method, branch and mutant counts stay zero.
         */
        public TestExecutionCoverage(int coveredLines, int totalLines) {
            this.coveredLines = coveredLines;
            this.totalLines = totalLines;
        }
    }

    @Data
    public static class ExternalExecutionResult {

        private int total;

        private int passed;

        private int failed;

        private int ignored;

        private int skipped;

        private int compiled;
    }
}
