// Stand-in for IntelliJ's AnActionEvent: the project and data context an action was invoked in.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
    private final Project project;

    private final DataContext dataContext;

    public AnActionEvent(Project project, DataContext dataContext) {
        this.project = project;
        this.dataContext = dataContext == null ? DataContext.EMPTY_CONTEXT : dataContext;
    }

    public Project getProject() {
        return project;
    }

    public DataContext getDataContext() {
        return dataContext;
    }
}
