// Stand-in for IntelliJ's ThrowableRunnable: a runnable that may throw E.
package com.intellij.util;

@FunctionalInterface
public interface ThrowableRunnable<E extends Throwable> {
    void run() throws E;
}
