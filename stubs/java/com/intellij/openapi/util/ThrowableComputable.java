// Stand-in for IntelliJ's ThrowableComputable: a value supplier that may throw E.
package com.intellij.openapi.util;

@FunctionalInterface
public interface ThrowableComputable<T, E extends Throwable> {
    T compute() throws E;
}
