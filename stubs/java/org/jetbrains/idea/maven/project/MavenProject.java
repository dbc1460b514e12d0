// Stand-in for IntelliJ's MavenProject: one pom.xml of the project and its folder.
package org.jetbrains.idea.maven.project;

import com.intellij.openapi.vfs.VirtualFile;

public class MavenProject {
    private final VirtualFile file;

    public MavenProject(VirtualFile file) {
        this.file = file;
    }

    /** The pom.xml. */
    public VirtualFile getFile() {
        return file;
    }

    public String getDirectory() {
        return file.getParent().getPath();
    }

    @Override
    public String toString() {
        return "MavenProject(" + file.getPath() + ")";
    }
}
