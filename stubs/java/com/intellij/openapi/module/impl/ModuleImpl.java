// Stand-in for IntelliJ's module implementation: a name and a folder.
package com.intellij.openapi.module.impl;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.nio.file.Path;

public class ModuleImpl implements Module {
    private final String name;

    private final Project project;

    private final Path dir;

    public ModuleImpl(String name, Project project, Path dir) {
        this.name = name;
        this.project = project;
        this.dir = dir;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public Path getModuleNioDir() {
        return dir;
    }

    @Override
    public boolean isDisposed() {
        // Disposed only with its project; IntelliJ modules can also be disposed alone when
        // removed.
        return project.isDisposed();
    }

    @Override
    public String toString() {
        return "Module: '" + name + "'";
    }
}
