// Stand-in for IntelliJ's editor implementation: a document, a project, a caret and user data.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EditorImpl implements Editor {
    private final Document document;

    private final Project project;

    private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();

    private final CaretModel caretModel = new CaretModel() {
        private volatile int offset;

        @Override
        public int getOffset() {
            return offset;
        }

        @Override
        public void moveToOffset(int newOffset) {
            // The caret here is one clamped offset with no line, column, selection or extra
            // carets, all of which IntelliJ's caret model also keeps.
            offset = Math.max(0, Math.min(newOffset, document.getTextLength()));
        }
    };

    public EditorImpl(Document document, Project project) {
        this.document = document;
        this.project = project;
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public CaretModel getCaretModel() {
        return caretModel;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getUserData(Key<T> key) {
        return (T) userData.get(key);
    }

    @Override
    public <T> void putUserData(Key<T> key, T value) {
        if (value == null) {
            userData.remove(key);
        } else {
            userData.put(key, value);
        }
    }
}
