// Stand-in for IntelliJ's RunnerAndConfigurationSettingsImpl: wraps one run configuration.
package com.intellij.execution.impl;

import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;

public class RunnerAndConfigurationSettingsImpl implements RunnerAndConfigurationSettings {
    private final RunConfiguration configuration;

    /**
     * New settings start temporary here, unlike IntelliJ's, which start non-temporary until marked
     * so.
     */
    private boolean temporary = true;

    public RunnerAndConfigurationSettingsImpl(RunConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public RunConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public String getName() {
        return configuration.getName();
    }

    @Override
    public boolean isTemporary() {
        return temporary;
    }

    @Override
    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    @Override
    public String toString() {
        return "RunnerAndConfigurationSettings(" + getName() + ")";
    }
}
