// Stand-in for IntelliJ's ProgramRunnerUtil: starts a run configuration with an executor. JUnit
// configurations run in a forked JVM (impl.ForkedTestRun); the executor decides whether with coverage.
package com.intellij.execution;

import com.intellij.coverage.CoverageExecutor;
import com.intellij.execution.impl.ForkedTestRun;
import com.intellij.execution.runners.ExecutionEnvironment;

public class ProgramRunnerUtil {
    public static void executeConfiguration(RunnerAndConfigurationSettings configuration, Executor executor) {
        ExecutionEnvironment env = new ExecutionEnvironment(executor, configuration,
            configuration.getConfiguration().getProject());
        ForkedTestRun.start(env, executor instanceof CoverageExecutor);
    }
}
