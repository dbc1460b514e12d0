// Stand-in for IntelliJ's PsiFile: a parsed file, on disk (with a VirtualFile) or in memory.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
    PsiFile[] EMPTY_ARRAY = new PsiFile[0];

    /** null for a file made from text. */
    VirtualFile getVirtualFile();

    String getName();

    FileViewProvider getViewProvider();

    PsiDirectory getContainingDirectory();

    FileType getFileType();

    default PsiFile getOriginalFile() {
        return this;
    }
}
