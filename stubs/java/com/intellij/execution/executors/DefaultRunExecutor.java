// Stand-in for IntelliJ's DefaultRunExecutor: the plain "Run" executor.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;

public class DefaultRunExecutor extends Executor {
    public static final String EXECUTOR_ID = "Run";

    private static final DefaultRunExecutor INSTANCE = new DefaultRunExecutor();

    public static Executor getRunExecutorInstance() {
        return INSTANCE;
    }

    @Override
    public String getId() {
        return EXECUTOR_ID;
    }
}
