// Stand-in for IntelliJ's GlobalSearchScope: the whole project with or without its libraries.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.nio.file.Path;
import java.nio.file.Paths;

public class GlobalSearchScope {
    private final Project project;

    private final boolean libraries;

    protected GlobalSearchScope(Project project, boolean libraries) {
        this.project = project;
        this.libraries = libraries;
    }

    public static GlobalSearchScope allScope(Project project) {
        return new GlobalSearchScope(project, true);
    }

    public static GlobalSearchScope projectScope(Project project) {
        return new GlobalSearchScope(project, false);
    }

    public Project getProject() {
        return project;
    }

    public boolean isSearchInLibraries() {
        return libraries;
    }

    /** Files under the project folder; with libraries, also files in jars and the JDK. */
    public boolean contains(VirtualFile file) {
        if (libraries) {
            return true;
        }
        if (file == null || project.getBasePath() == null || !"file".equals(file.toNioPath().toUri().getScheme())) {
            return false;
        }
        Path base = Paths.get(project.getBasePath()).toAbsolutePath().normalize();
        return file.toNioPath().toAbsolutePath().normalize().startsWith(base);
    }

    /** Elements of in-memory files are in every scope; library elements only in scopes with libraries. */
    public boolean contains(PsiElement element) {
        PsiFile file = element.getContainingFile();
        if (file == null) {
            return libraries;
        }
        return file.getVirtualFile() == null || contains(file.getVirtualFile());
    }
}
