// Stand-in for IntelliJ's ProcessHandler: control of a started process.
package com.intellij.execution.process;

public abstract class ProcessHandler {
    public abstract boolean isProcessTerminated();

    public abstract Integer getExitCode();

    public abstract void destroyProcess();

    /** Waits until the process ends; true when it has ended. */
    public abstract boolean waitFor();
}
