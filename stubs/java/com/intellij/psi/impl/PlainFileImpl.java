// Stand-in for IntelliJ's PsiPlainTextFile / PsiFileImpl: a file whose text is its Document's text. On disk
// the Document comes from FileDocumentManager; a file made from text keeps its own Document.
package com.intellij.psi.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

public class PlainFileImpl implements PsiFile {
    protected final PsiManager manager;

    protected final VirtualFile file;

    private final String name;

    private final Document ownDocument;

    private long diskStamp = -1;

    private long diskLength = -1;

    public PlainFileImpl(PsiManager manager, VirtualFile file, String name, CharSequence text) {
        this.manager = manager;
        this.file = file;
        this.name = name;
        this.ownDocument = file == null ? new DocumentImpl(text == null ? "" : text) : null;
    }

    /** The current Document; a file on disk is re-read into it when the disk changed and it has no unsaved edits. */
    public synchronized Document document() {
        if (ownDocument != null) {
            return ownDocument;
        }
        FileDocumentManager documents = FileDocumentManager.getInstance();
        Document document = documents.getCachedDocument(file);
        long stamp = -1;
        long length = -1;
        try {
            BasicFileAttributes attributes = Files.readAttributes(file.toNioPath(), BasicFileAttributes.class);
            stamp = attributes.lastModifiedTime().toMillis();
            length = attributes.size();
        } catch (IOException e) {
            // a deleted file keeps its last document
        }
        if (document == null || stamp != diskStamp || length != diskLength) {
            diskStamp = stamp;
            diskLength = length;
            Document loaded = documents.getDocument(file);
            document = loaded == null ? document : loaded;
        }
        return document;
    }

    @Override
    public String getText() {
        Document document = document();
        return document == null ? "" : document.getText();
    }

    @Override
    public TextRange getTextRange() {
        return new TextRange(0, getText().length());
    }

    @Override
    public Project getProject() {
        return manager.getProject();
    }

    @Override
    public PsiManager getManager() {
        return manager;
    }

    @Override
    public PsiFile getContainingFile() {
        return this;
    }

    @Override
    public PsiElement getParent() {
        return getContainingDirectory();
    }

    @Override
    public VirtualFile getVirtualFile() {
        return file;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Each call builds a new FileViewProvider, unlike IntelliJ, where a PsiFile keeps one view
     * provider for its lifetime.
     */
    @Override
    public FileViewProvider getViewProvider() {
        PsiFile psi = this;
        return new FileViewProvider() {
            @Override
            public Document getDocument() {
                return document();
            }

            @Override
            public VirtualFile getVirtualFile() {
                return file;
            }

            @Override
            public PsiFile getPsi() {
                return psi;
            }
        };
    }

    @Override
    public PsiDirectory getContainingDirectory() {
        return file == null ? null : manager.findDirectory(file.getParent());
    }

    @Override
    public FileType getFileType() {
        if (file != null) {
            return file.getFileType();
        }
        int dot = name.lastIndexOf('.');
        return FileType.byExtension(dot < 0 ? null : name.substring(dot + 1));
    }

    @Override
    public boolean isValid() {
        return file == null || file.exists();
    }

    @Override
    public boolean isPhysical() {
        return file != null;
    }

    @Override
    public PsiElement copy() {
        return new PlainFileImpl(manager, null, name, getText());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + name;
    }
}
