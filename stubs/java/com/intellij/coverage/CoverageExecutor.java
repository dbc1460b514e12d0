// Stand-in for IntelliJ's CoverageExecutor: the "Run with Coverage" executor (its test tree goes to the
// Run window, the coverage to the Coverage window).
package com.intellij.coverage;

import com.intellij.execution.Executor;

public class CoverageExecutor extends Executor {
    public static final String EXECUTOR_ID = "Coverage";

    @Override
    public String getId() {
        return EXECUTOR_ID;
    }

    @Override
    public String getToolWindowId() {
        return "Run";
    }
}
