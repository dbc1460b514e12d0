// Stand-in for IntelliJ's OrderRoot: one resolved library root (a jar) and its kind.
package com.intellij.openapi.roots.libraries.ui;

import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.vfs.VirtualFile;

public class OrderRoot {
    private final VirtualFile file;

    private final OrderRootType type;

    public OrderRoot(VirtualFile file, OrderRootType type) {
        this.file = file;
        this.type = type;
    }

    public VirtualFile getFile() {
        return file;
    }

    public OrderRootType getType() {
        return type;
    }
}
