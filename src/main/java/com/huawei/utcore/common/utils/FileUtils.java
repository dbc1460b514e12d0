package com.huawei.utcore.common.utils;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Files on disk and their VirtualFile, PsiFile and editor.
 */
public class FileUtils {
    /**
     * The PsiFile of a path.
     *
     * @param path absolute path (a path that names no file is tried relative to the project too)
     * @param project project
     * @return the PsiFile, or null when the file does not exist
     */
    public static PsiFile getPsiFile(String path, Project project) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.exists() && project.getBasePath() != null) {
            File relative = new File(project.getBasePath(), path);
            file = relative.exists() ? relative : file;
        }
        return getPsiFile(file, project);
    }

    /**
     * The PsiFile of a file.
     *
     * @param file file
     * @param project project
     * @return the PsiFile, or null when the file does not exist
     */
    public static PsiFile getPsiFile(File file, Project project) {
        return getPsiFile(getVirtualFile(file, true), project);
    }

    /**
     * The PsiFile of a VirtualFile.
     *
     * @param virtualFile file
     * @param project project
     * @return the PsiFile, or null for a null or deleted file
     */
    public static PsiFile getPsiFile(VirtualFile virtualFile, Project project) {
        if (virtualFile == null || !virtualFile.isValid()) {
            return null;
        }
        return ReadAction.compute(() -> PsiManager.getInstance(project).findFile(virtualFile));
    }

    /**
     * The VirtualFile of a file on disk.
     *
     * @param file file
     * @param refresh whether to look at the disk again first (for a file just written)
     * @return the VirtualFile, or null when the file does not exist
     */
    public static VirtualFile getVirtualFile(File file, boolean refresh) {
        if (file == null) {
            return null;
        }
        LocalFileSystem fileSystem = LocalFileSystem.getInstance();
        return refresh ? fileSystem.refreshAndFindFileByIoFile(file) : fileSystem.findFileByIoFile(file);
    }

    /**
     * The VirtualFile of a PsiFile.
     *
     * @param psiFile file
     * @return the VirtualFile, or null for null or an in-memory file
     */
    public static VirtualFile getVirtualFile(PsiFile psiFile) {
        return psiFile == null ? null : ReadAction.compute(psiFile::getVirtualFile);
    }

    /**
     * Writes the text to the file in UTF-8, creating its directories. A failure is logged.
     *
     * @param file file
     * @param content text
     */
    public static void writeFile(File file, String content) {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            Files.writeString(file.toPath(), content == null ? "" : content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.error("write file {} fail", file, e);
        }
    }

    /**
     * The current text of a file: its document's when it is loaded (unsaved edits included), else its
     * text on disk (UTF-8); "" when it cannot be read.
     *
     * @param file file
     * @return text
     */
    public static String getFileContent(File file) {
        VirtualFile virtualFile = getVirtualFile(file, true);
        Document document = virtualFile == null ? null
            : FileDocumentManager.getInstance().getCachedDocument(virtualFile);
        if (document != null) {
            return document.getText();
        }
        try {
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.error("read file {} fail", file, e);
            return "";
        }
    }

    /**
     * Makes the IDE see the file's current state on disk now.
     *
     * @param virtualFile file, may be null
     */
    public static void forceSyncRefresh(VirtualFile virtualFile) {
        if (virtualFile != null) {
            virtualFile.refresh(false, false);
        }
    }

    /**
     * Opens the file in an editor of the project (on the UI thread).
     *
     * @param virtualFile file, may be null
     * @param project project
     */
    public static void openFile(VirtualFile virtualFile, Project project) {
        if (virtualFile != null && !project.isDisposed()) {
            FileEditorManager.getInstance(project).openFile(virtualFile, true);
        }
    }

    /**
     * Opens the file in an editor and scrolls to the element.
     *
     * @param virtualFile file, may be null
     * @param element element to scroll to
     */
    public static void openAndScroll(VirtualFile virtualFile, PsiElement element) {
        if (virtualFile == null || element == null) {
            return;
        }
        Project project = element.getProject();
        int offset = ReadAction.compute(element::getTextOffset);
        new OpenFileDescriptor(project, virtualFile, offset).navigate(true);
    }
}
