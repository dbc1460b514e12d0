// Stand-in for IntelliJ's Computable: a value supplier.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Computable<T> {
    T compute();
}
