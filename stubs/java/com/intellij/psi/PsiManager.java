// Stand-in for IntelliJ's PsiManager: one PsiFile per file (Java files parsed by JavaParser, others as text).
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.DirectoryImpl;
import com.intellij.psi.impl.JavaFileImpl;
import com.intellij.psi.impl.PlainFileImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PsiManager {
    private final Project project;

    private final Map<VirtualFile, PsiFile> files = new ConcurrentHashMap<>();

    private final Map<VirtualFile, PsiDirectory> directories = new ConcurrentHashMap<>();

    public PsiManager(Project project) {
        this.project = project;
    }

    public static PsiManager getInstance(Project project) {
        return project.getService(PsiManager.class);
    }

    public Project getProject() {
        return project;
    }

    public PsiFile findFile(VirtualFile file) {
        // Binary file types give null here, unlike IntelliJ, which returns a binary PSI file for
        // them.
        if (file == null || !file.exists() || file.isDirectory() || file.getFileType().isBinary()) {
            return null;
        }
        return files.computeIfAbsent(file, f -> "java".equalsIgnoreCase(f.getExtension())
            ? new JavaFileImpl(this, f, f.getName(), null) : new PlainFileImpl(this, f, f.getName(), null));
    }

    public PsiDirectory findDirectory(VirtualFile file) {
        if (file == null || !file.isDirectory()) {
            return null;
        }
        return directories.computeIfAbsent(file, f -> new DirectoryImpl(this, f));
    }

    /** Drops unsaved changes: the document (and so the PSI) takes the disk text again. */
    public void reloadFromDisk(PsiFile file) {
        VirtualFile virtualFile = file.getVirtualFile();
        Document document = virtualFile == null ? null : FileDocumentManager.getInstance().getCachedDocument(virtualFile);
        if (document != null) {
            FileDocumentManager.getInstance().reloadFromDisk(document);
        }
    }

    /**
     * Identity only, where IntelliJ also counts elements as equivalent when equals or
     * isEquivalentTo holds either way.
     */
    public boolean areElementsEquivalent(PsiElement first, PsiElement second) {
        return first == second;
    }
}
