// Stand-in for IntelliJ's Library: a resolved Maven dependency, named "Maven: group:artifact:version",
// whose CLASSES root is its jar in the local repository.
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;

public class Library {
    private final String name;

    private final Path jar;

    public Library(String name, Path jar) {
        this.name = name;
        this.jar = jar;
    }

    public String getName() {
        return name;
    }

    /** The library's jar (stand-in helper). */
    public Path getJarPath() {
        return jar;
    }

    public VirtualFile[] getFiles(OrderRootType rootType) {
        VirtualFile file = rootType == OrderRootType.CLASSES ? LocalFileSystem.getInstance().findFileByNioFile(jar) : null;
        return file == null ? new VirtualFile[0] : new VirtualFile[] {file};
    }

    public String[] getUrls(OrderRootType rootType) {
        return rootType == OrderRootType.CLASSES ? new String[] {"jar://" + jar + "!/"} : new String[0];
    }

    @Override
    public String toString() {
        return name;
    }
}
