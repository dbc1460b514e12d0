// Stand-in for IntelliJ's Disposer: a parent/child tree; disposing a parent disposes its children first.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class Disposer {
    private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();

    private Disposer() {
    }

    public static Disposable newDisposable(String debugName) {
        return new Disposable() {
            @Override
            public void dispose() {
            }

            @Override
            public String toString() {
                return debugName;
            }
        };
    }

    public static void register(Disposable parent, Disposable child) {
        synchronized (CHILDREN) {
            CHILDREN.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
        }
    }

    public static void dispose(Disposable disposable) {
        List<Disposable> children;
        synchronized (CHILDREN) {
            children = CHILDREN.remove(disposable);
            CHILDREN.values().forEach(list -> list.remove(disposable));
        }
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                dispose(children.get(i));
            }
        }
        disposable.dispose();
    }
}
