// Stand-in for IntelliJ's RunProfile: something that can be run, with a name.
package com.intellij.execution.configurations;

public interface RunProfile {
    String getName();
}
