// Stand-in for IntelliJ's RunManager: the project's stored run configurations and the selected one.
package com.intellij.execution;

import com.intellij.execution.impl.RunManagerImpl;
import com.intellij.openapi.project.Project;

import java.util.List;

public abstract class RunManager {
    public static RunManager getInstance(Project project) {
        return project.getService(RunManagerImpl.class);
    }

    public abstract void addConfiguration(RunnerAndConfigurationSettings settings);

    public abstract List<RunnerAndConfigurationSettings> getAllSettings();

    public abstract RunnerAndConfigurationSettings getSelectedConfiguration();

    public abstract void setSelectedConfiguration(RunnerAndConfigurationSettings settings);

    /** Whether a configuration run from the context becomes the selected one (the IDE default: yes). */
    public abstract boolean shouldSetRunConfigurationFromContext();
}
