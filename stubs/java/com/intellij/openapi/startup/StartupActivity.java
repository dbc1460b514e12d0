// Stand-in for IntelliJ's StartupActivity: run by the host once a project is open, for each activity
// that plugin.xml registers.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public interface StartupActivity {
    void runActivity(@NotNull Project project);
}
