// Stand-in for IntelliJ's FileEditorManager: the project's open files, one text editor each (from
// EditorFactory), and the selected one. Opening a file records its editor as the selected editor;
// closing releases it.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.LinkedHashMap;
import java.util.Map;

public class FileEditorManager {
    private final Project project;

    private final Map<VirtualFile, Editor> openEditors = new LinkedHashMap<>();

    private VirtualFile selectedFile;

    public FileEditorManager(Project project) {
        this.project = project;
    }

    public static FileEditorManager getInstance(Project project) {
        return project.getService(FileEditorManager.class);
    }

    /** Opens the file (a text file with a document) and selects it; the editors open on it. */
    public synchronized Editor[] openFile(VirtualFile file, boolean focusEditor) {
        Editor editor = open(file);
        return editor == null ? new Editor[0] : new Editor[] {editor};
    }

    /** Opens the descriptor's file, selects it and moves the caret to its offset (when given). */
    public synchronized Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
        Editor editor = open(descriptor.getFile());
        if (editor != null && descriptor.getOffset() >= 0) {
            editor.getCaretModel().moveToOffset(descriptor.getOffset());
        }
        return editor;
    }

    public synchronized void closeFile(VirtualFile file) {
        Editor editor = openEditors.remove(file);
        if (editor != null) {
            EditorFactory.getInstance().releaseEditor(editor);
        }
        if (file != null && file.equals(selectedFile)) {
            selectedFile = openEditors.isEmpty() ? null : openEditors.keySet().iterator().next();
        }
    }

    public synchronized boolean isFileOpen(VirtualFile file) {
        return openEditors.containsKey(file);
    }

    public synchronized VirtualFile[] getOpenFiles() {
        return openEditors.keySet().toArray(new VirtualFile[0]);
    }

    public synchronized VirtualFile[] getSelectedFiles() {
        return selectedFile == null ? new VirtualFile[0] : new VirtualFile[] {selectedFile};
    }

    public synchronized Editor getSelectedTextEditor() {
        return selectedFile == null ? null : openEditors.get(selectedFile);
    }

    private Editor open(VirtualFile file) {
        if (file == null) {
            return null;
        }
        Editor editor = openEditors.get(file);
        if (editor == null) {
            Document document = FileDocumentManager.getInstance().getDocument(file);
            if (document == null) {
                return null;
            }
            editor = EditorFactory.getInstance().createEditor(document, project);
            openEditors.put(file, editor);
        }
        selectedFile = file;
        return editor;
    }
}
