package com.huawei.utcore.common.utils;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.Arrays;
import java.util.Optional;

/**
 * Editors of files.
 */
public class EditorUtil {
    /**
     * A text editor open on the file in its project.
     *
     * @param psiFile file
     * @return the first such editor, or empty when the file is not open (or not on disk)
     */
    public static Optional<Editor> getEditor(PsiFile psiFile) {
        if (psiFile == null) {
            return Optional.empty();
        }
        VirtualFile virtualFile = ReadAction.compute(psiFile::getVirtualFile);
        if (virtualFile == null) {
            return Optional.empty();
        }
        Document document = FileDocumentManager.getInstance().getCachedDocument(virtualFile);
        if (document == null) {
            return Optional.empty();
        }
        return Arrays.stream(EditorFactory.getInstance().getEditors(document, psiFile.getProject())).findFirst();
    }
}
