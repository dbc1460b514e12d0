// Stand-in for IntelliJ's ExecutionUtil: runs a configuration with an executor (see ProgramRunnerUtil).
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.actionSystem.DataContext;

public class ExecutionUtil {
    public static void doRunConfiguration(RunnerAndConfigurationSettings configuration, Executor executor,
            ExecutionTarget target, Long executionId, DataContext dataContext) {
        // The target, execution id and data context are ignored in this stub.
        ProgramRunnerUtil.executeConfiguration(configuration, executor);
    }
}
