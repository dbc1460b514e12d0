// Stand-in for IntelliJ's Module: one Maven project (a folder with a pom.xml) inside the project, or the
// project folder itself when it has no pom.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

import java.nio.file.Path;

public interface Module {
    String getName();

    Project getProject();

    /** The module's folder (stand-in helper). */
    Path getModuleNioDir();

    boolean isDisposed();
}
