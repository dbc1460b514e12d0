// Stand-in for IntelliJ's FileViewProvider: links a PsiFile to its Document and file.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileViewProvider {
    Document getDocument();

    VirtualFile getVirtualFile();

    PsiFile getPsi();
}
