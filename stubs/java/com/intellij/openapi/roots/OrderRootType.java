// Stand-in for IntelliJ's OrderRootType: the kinds of library roots (compared by identity).
package com.intellij.openapi.roots;

public class OrderRootType {
    public static final OrderRootType CLASSES = new OrderRootType("CLASSES");

    public static final OrderRootType SOURCES = new OrderRootType("SOURCES");

    private final String name;

    protected OrderRootType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
