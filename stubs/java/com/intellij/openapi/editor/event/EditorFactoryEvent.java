// Stand-in for IntelliJ's EditorFactoryEvent: the editor created or released.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;

/**
 * Unlike IntelliJ's, this stub does not extend EventObject.
 */
public class EditorFactoryEvent {
    private final EditorFactory factory;

    private final Editor editor;

    public EditorFactoryEvent(EditorFactory factory, Editor editor) {
        this.factory = factory;
        this.editor = editor;
    }

    public EditorFactory getFactory() {
        return factory;
    }

    public Editor getEditor() {
        return editor;
    }
}
