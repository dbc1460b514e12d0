// Stand-in for IntelliJ's ExecutionEnvironment: one start of a configuration with an executor.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.project.Project;

public class ExecutionEnvironment {
    private final Executor executor;

    private final RunnerAndConfigurationSettings settings;

    private final Project project;

    public ExecutionEnvironment(Executor executor, RunnerAndConfigurationSettings settings, Project project) {
        this.executor = executor;
        this.settings = settings;
        this.project = project;
    }

    public Executor getExecutor() {
        return executor;
    }

    public RunnerAndConfigurationSettings getRunnerAndConfigurationSettings() {
        return settings;
    }

    public RunProfile getRunProfile() {
        // The profile is read from the settings, so null settings throw a NullPointerException
        // here, whereas IntelliJ's ExecutionEnvironment holds the run profile on its own.
        return settings.getConfiguration();
    }

    public Project getProject() {
        return project;
    }
}
