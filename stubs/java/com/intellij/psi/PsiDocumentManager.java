// Stand-in for IntelliJ's PsiDocumentManager. The PSI re-reads its document's text whenever that text
// changed, and PSI edits write the document at once, so commits have nothing left to do.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiDocumentManager {
    private final Project project;

    public PsiDocumentManager(Project project) {
        this.project = project;
    }

    public static PsiDocumentManager getInstance(Project project) {
        return project.getService(PsiDocumentManager.class);
    }

    public Document getDocument(PsiFile file) {
        return file == null ? null : file.getViewProvider().getDocument();
    }

    public PsiFile getPsiFile(Document document) {
        VirtualFile file = FileDocumentManager.getInstance().getFile(document);
        return file == null ? null : PsiManager.getInstance(project).findFile(file);
    }

    public void commitDocument(Document document) {
        PsiFile file = getPsiFile(document);
        if (file != null) {
            file.getText();
        }
    }

    public void commitAllDocuments() {
    }

    public boolean isCommitted(Document document) {
        return true;
    }

    public boolean hasUncommitedDocuments() {
        return false;
    }

    public void doPostponedOperationsAndUnblockDocument(Document document) {
    }
}
