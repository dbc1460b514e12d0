// Stand-in for IntelliJ's VfsUtil: maps a jar root or jar entry to the local .jar file.
package com.intellij.openapi.vfs;

public class VfsUtil {
    /** The local file holding the given file: the .jar for jar entries, the file itself otherwise. */
    public static VirtualFile getLocalFile(VirtualFile file) {
        if (file != null && file.getFileSystem() instanceof JarFileSystem) {
            return JarFileSystem.getInstance().getVirtualFileForJar(file);
        }
        return file;
    }
}
