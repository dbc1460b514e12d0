// Stand-in for IntelliJ's VirtualFileManager: nothing is cached apart from the Document layer, so a
// refresh has nothing to do.
package com.intellij.openapi.vfs;

public class VirtualFileManager {
    private static final VirtualFileManager INSTANCE = new VirtualFileManager();

    public static VirtualFileManager getInstance() {
        return INSTANCE;
    }

    public void refreshWithoutFileWatcher(boolean asynchronous) {
    }

    public void syncRefresh() {
    }
}
