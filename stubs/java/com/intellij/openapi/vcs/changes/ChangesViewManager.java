// Stand-in for IntelliJ's ChangesViewManager: there is no VCS changes view, so a refresh has nothing to do.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;

public class ChangesViewManager {
    public static ChangesViewManager getInstance(Project project) {
        return project.getService(ChangesViewManager.class);
    }

    public void scheduleRefresh() {
    }
}
