// Stand-in for IntelliJ's CantRunException: the run's parameters (JDK, class path) cannot be set up.
package com.intellij.execution;

public class CantRunException extends ExecutionException {
    public CantRunException(String message) {
        super(message);
    }

    public CantRunException(String message, Throwable cause) {
        super(message, cause);
    }
}
