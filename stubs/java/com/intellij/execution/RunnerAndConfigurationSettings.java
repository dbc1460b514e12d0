// Stand-in for IntelliJ's RunnerAndConfigurationSettings: a stored run configuration (compared by
// identity by the callers).
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;

public interface RunnerAndConfigurationSettings {
    RunConfiguration getConfiguration();

    String getName();

    boolean isTemporary();

    void setTemporary(boolean temporary);
}
