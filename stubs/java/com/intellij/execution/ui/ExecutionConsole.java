// Stand-in for IntelliJ's ExecutionConsole: what a run shows in its tab.
package com.intellij.execution.ui;

public interface ExecutionConsole {
}
