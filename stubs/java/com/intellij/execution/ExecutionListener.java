// Stand-in for IntelliJ's ExecutionListener: run life-cycle events published on
// ExecutionManager.EXECUTION_TOPIC of the project's message bus.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;

public interface ExecutionListener {
    default void processStartScheduled(String executorId, ExecutionEnvironment env) {
    }

    default void processStarting(String executorId, ExecutionEnvironment env) {
    }

    default void processNotStarted(String executorId, ExecutionEnvironment env) {
    }

    default void processNotStarted(String executorId, ExecutionEnvironment env, Throwable cause) {
        processNotStarted(executorId, env);
    }

    default void processStarted(String executorId, ExecutionEnvironment env, ProcessHandler handler) {
    }

    default void processTerminating(String executorId, ExecutionEnvironment env, ProcessHandler handler) {
    }

    default void processTerminated(String executorId, ExecutionEnvironment env, ProcessHandler handler,
            int exitCode) {
    }
}
