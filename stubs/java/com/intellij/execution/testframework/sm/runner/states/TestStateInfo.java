// Stand-in for IntelliJ's TestStateInfo: holder of the test state magnitudes (values as in the platform).
package com.intellij.execution.testframework.sm.runner.states;

public interface TestStateInfo {
    enum Magnitude {
        SKIPPED_INDEX(0, 1),
        COMPLETE_INDEX(1, 3),
        NOT_RUN_INDEX(2, 0),
        RUNNING_INDEX(3, 7),
        TERMINATED_INDEX(4, 6),
        IGNORED_INDEX(5, 2),
        FAILED_INDEX(6, 4),
        ERROR_INDEX(8, 5),
        PASSED_INDEX(1, 3);

        private final int value;

        private final int sortWeight;

        Magnitude(int value, int sortWeight) {
            this.value = value;
            this.sortWeight = sortWeight;
        }

        public int getValue() {
            return value;
        }

        public int getSortWeight() {
            return sortWeight;
        }
    }
}
