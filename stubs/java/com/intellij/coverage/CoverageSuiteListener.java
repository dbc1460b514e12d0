// Stand-in for IntelliJ's CoverageSuiteListener: told when a coverage run's data is gathered and when a
// suite is chosen for display.
package com.intellij.coverage;

public interface CoverageSuiteListener {
    default void coverageGathered(CoverageSuite suite) {
    }

    default void beforeSuiteChosen() {
    }

    default void afterSuiteChosen() {
    }
}
