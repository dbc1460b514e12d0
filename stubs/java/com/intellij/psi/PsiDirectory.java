// Stand-in for IntelliJ's PsiDirectory: a folder, on disk or inside a library jar.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiDirectory extends PsiElement {
    PsiDirectory[] EMPTY_ARRAY = new PsiDirectory[0];

    VirtualFile getVirtualFile();

    String getName();

    PsiDirectory getParentDirectory();

    PsiDirectory[] getSubdirectories();

    PsiFile[] getFiles();

    PsiFile findFile(String name);
}
