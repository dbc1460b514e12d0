// Stand-in for IntelliJ's RunManagerImpl: an in-memory list of the project's run configurations.
package com.intellij.execution.impl;

import com.intellij.execution.RunManagerEx;
import com.intellij.execution.RunnerAndConfigurationSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RunManagerImpl extends RunManagerEx {
    private final List<RunnerAndConfigurationSettings> settings = new CopyOnWriteArrayList<>();

    private volatile RunnerAndConfigurationSettings selected;

    @Override
    public void addConfiguration(RunnerAndConfigurationSettings configuration) {
        if (configuration != null && !settings.contains(configuration)) {
            settings.add(configuration);
        }
    }

    @Override
    public List<RunnerAndConfigurationSettings> getAllSettings() {
        return new ArrayList<>(settings);
    }

    @Override
    public RunnerAndConfigurationSettings getSelectedConfiguration() {
        return selected;
    }

    @Override
    public void setSelectedConfiguration(RunnerAndConfigurationSettings configuration) {
        addConfiguration(configuration);
        selected = configuration;
    }

    @Override
    public boolean shouldSetRunConfigurationFromContext() {
        // Always true in this stub, whereas IntelliJ's answer depends on the IDE's settings.
        return true;
    }
}
