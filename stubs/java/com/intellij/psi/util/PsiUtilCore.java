// Stand-in for IntelliJ's PsiUtilCore.
package com.intellij.psi.util;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.BinaryElement;

public class PsiUtilCore {
    private PsiUtilCore() {
    }

    /** The element's file: its source file, or for a library class its .class entry inside the jar. */
    public static VirtualFile getVirtualFile(PsiElement element) {
        if (element == null) {
            return null;
        }
        if (element instanceof PsiDirectory) {
            return ((PsiDirectory) element).getVirtualFile();
        }
        if (element instanceof BinaryElement) {
            return ((BinaryElement) element).getClassFile();
        }
        PsiFile file = element.getContainingFile();
        return file == null ? null : file.getVirtualFile();
    }
}
