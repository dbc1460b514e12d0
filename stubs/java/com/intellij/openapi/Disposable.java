// Stand-in for IntelliJ's com.intellij.openapi.Disposable: something released through Disposer.
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}
