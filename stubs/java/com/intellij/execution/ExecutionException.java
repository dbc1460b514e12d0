// Stand-in for IntelliJ's ExecutionException: a run could not be started.
package com.intellij.execution;

public class ExecutionException extends Exception {
    public ExecutionException(String message) {
        super(message);
    }

    public ExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
