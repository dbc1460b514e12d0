// Stand-in for IntelliJ's RunConfiguration: a run profile that belongs to a project.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public interface RunConfiguration extends RunProfile {
    Project getProject();
}
