// Stand-in for IntelliJ's ExecutionManager: holds the topic on which runs announce their life cycle.
package com.intellij.execution;

import com.intellij.util.messages.Topic;

public abstract class ExecutionManager {
    public static final Topic<ExecutionListener> EXECUTION_TOPIC =
        Topic.create("configuration executed", ExecutionListener.class);
}
