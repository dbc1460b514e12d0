// Stand-in for IntelliJ's PsiDirectoryImpl (a folder on disk or in a jar) and PsiPackageImpl.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class DirectoryImpl implements PsiDirectory {
    private final PsiManager manager;

    private final VirtualFile file;

    /**
     * DirectoryImpl itself offers only getVirtualFile, getName, getProject, parents, children and
     * file lookup, while getText, getTextRange and getContainingFile below return fixed nulls.
     */
    public DirectoryImpl(PsiManager manager, VirtualFile file) {
        this.manager = manager;
        this.file = file;
    }

    @Override
    public VirtualFile getVirtualFile() {
        return file;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public Project getProject() {
        return manager.getProject();
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public TextRange getTextRange() {
        return null;
    }

    @Override
    public PsiFile getContainingFile() {
        return null;
    }

    @Override
    public PsiElement getParent() {
        return getParentDirectory();
    }

    @Override
    public PsiDirectory getParentDirectory() {
        return manager.findDirectory(file.getParent());
    }

    @Override
    public PsiDirectory[] getSubdirectories() {
        return Stream.of(file.getChildren()).map(manager::findDirectory).filter(Objects::nonNull)
            .toArray(PsiDirectory[]::new);
    }

    @Override
    public PsiFile[] getFiles() {
        return Stream.of(file.getChildren()).map(manager::findFile).filter(Objects::nonNull).toArray(PsiFile[]::new);
    }

    @Override
    public PsiFile findFile(String name) {
        VirtualFile child = file.findChild(name);
        return child == null ? null : manager.findFile(child);
    }

    @Override
    public PsiElement[] getChildren() {
        return Stream.concat(Stream.of(getSubdirectories()), Stream.of(getFiles())).toArray(PsiElement[]::new);
    }

    @Override
    public String toString() {
        return "PsiDirectory:" + file.getPath();
    }

    /** A package: its directories under the source roots and inside the library jars. */
    public static class PackageImpl implements PsiPackage {
        private final Project project;

        private final String qualifiedName;

        private final List<PsiDirectory> directories;

        public PackageImpl(Project project, String qualifiedName, List<PsiDirectory> directories) {
            this.project = project;
            this.qualifiedName = qualifiedName;
            this.directories = directories;
        }

        @Override
        public String getQualifiedName() {
            return qualifiedName;
        }

        @Override
        public String getName() {
            return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
        }

        @Override
        public PsiDirectory[] getDirectories() {
            return directories.toArray(PsiDirectory.EMPTY_ARRAY);
        }

        @Override
        public PsiDirectory[] getDirectories(GlobalSearchScope scope) {
            return directories.stream().filter(d -> scope == null || scope.contains(d.getVirtualFile()))
                .toArray(PsiDirectory[]::new);
        }

        @Override
        public Project getProject() {
            return project;
        }

        @Override
        public String getText() {
            return null;
        }

        @Override
        public TextRange getTextRange() {
            return null;
        }

        @Override
        public PsiFile getContainingFile() {
            return null;
        }

        @Override
        public PsiElement getParent() {
            // The parent is always null in this stub, unlike IntelliJ's package, whose getParent
            // returns the parent package.
            return null;
        }

        @Override
        public String toString() {
            return "PsiPackage:" + qualifiedName;
        }
    }
}
