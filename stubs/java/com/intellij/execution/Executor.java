// Stand-in for IntelliJ's Executor: the kind of run (plain run, run with coverage), named by its id.
package com.intellij.execution;

public abstract class Executor {
    public abstract String getId();

    public String getToolWindowId() {
        return getId();
    }

    public String getActionName() {
        return getId();
    }
}
