// Stand-in for IntelliJ's CompilerModuleExtension: a Maven module's output folders.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public class CompilerModuleExtension {
    private final Module module;

    public CompilerModuleExtension(Module module) {
        this.module = module;
    }

    public static CompilerModuleExtension getInstance(Module module) {
        return new CompilerModuleExtension(module);
    }

    /** target/classes, or null while it does not exist. */
    public VirtualFile getCompilerOutputPath() {
        return LocalFileSystem.getInstance().findFileByNioFile(module.getModuleNioDir().resolve("target/classes"));
    }

    /** target/test-classes, or null while it does not exist. */
    public VirtualFile getCompilerOutputPathForTests() {
        return LocalFileSystem.getInstance()
            .findFileByNioFile(module.getModuleNioDir().resolve("target/test-classes"));
    }

    public String getCompilerOutputUrl() {
        return "file://" + module.getModuleNioDir().resolve("target/classes");
    }
}
