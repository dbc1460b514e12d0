// Stand-in for IntelliJ's DataContext: data of the place an action or run was started from, by key.
package com.intellij.openapi.actionSystem;

@FunctionalInterface
public interface DataContext {
    DataContext EMPTY_CONTEXT = dataId -> null;

    Object getData(String dataId);
}
