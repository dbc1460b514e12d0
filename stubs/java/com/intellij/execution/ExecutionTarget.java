// Stand-in for IntelliJ's ExecutionTarget: where a configuration runs (always this machine here).
package com.intellij.execution;

public abstract class ExecutionTarget {
    public abstract String getId();
}
