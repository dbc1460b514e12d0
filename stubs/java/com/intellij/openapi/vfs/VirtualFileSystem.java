// Stand-in for IntelliJ's VirtualFileSystem: files are read from disk on each access, so refresh has
// nothing to do.
package com.intellij.openapi.vfs;

public abstract class VirtualFileSystem {
    public void refresh(boolean asynchronous) {
    }

    public abstract VirtualFile findFileByPath(String path);
}
