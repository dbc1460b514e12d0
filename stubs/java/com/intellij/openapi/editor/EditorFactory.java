// Stand-in for IntelliJ's EditorFactory: creates and releases editors, lists them (all, or those on a
// document) and tells listeners (e.g. the coverage stand-in, which annotates new editors) about each
// editor created or released.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorFactory {
    private static final EditorFactory INSTANCE = new EditorFactory();

    private final List<Editor> editors = new CopyOnWriteArrayList<>();

    private final List<EditorFactoryListener> listeners = new CopyOnWriteArrayList<>();

    public static EditorFactory getInstance() {
        return INSTANCE;
    }

    public Editor createEditor(Document document, Project project) {
        Editor editor = new EditorImpl(document, project);
        editors.add(editor);
        EditorFactoryEvent event = new EditorFactoryEvent(this, editor);
        listeners.forEach(listener -> listener.editorCreated(event));
        return editor;
    }

    public void releaseEditor(Editor editor) {
        if (editors.remove(editor)) {
            EditorFactoryEvent event = new EditorFactoryEvent(this, editor);
            listeners.forEach(listener -> listener.editorReleased(event));
        }
    }

    public Editor[] getAllEditors() {
        return editors.toArray(new Editor[0]);
    }

    /** The editors on the document, of the project (any project when null). */
    public Editor[] getEditors(Document document, Project project) {
        return editors.stream()
            .filter(editor -> editor.getDocument() == document)
            .filter(editor -> project == null || editor.getProject() == project)
            .toArray(Editor[]::new);
    }

    public Editor[] getEditors(Document document) {
        return getEditors(document, null);
    }

    public void addEditorFactoryListener(EditorFactoryListener listener, Disposable parentDisposable) {
        listeners.add(listener);
        Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }
}
