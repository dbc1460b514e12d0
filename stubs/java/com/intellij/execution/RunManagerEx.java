// Stand-in for IntelliJ's RunManagerEx: the run manager's extended API (same as RunManager here).
package com.intellij.execution;

public abstract class RunManagerEx extends RunManager {
}
