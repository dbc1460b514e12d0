// Stand-in for IntelliJ's Editor: a text editor open on a document, holding user data (e.g. the coverage
// highlighters) and a caret. Editors come from EditorFactory; FileEditorManager opens them.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

public interface Editor {
    Document getDocument();

    Project getProject();

    CaretModel getCaretModel();

    <T> T getUserData(Key<T> key);

    <T> void putUserData(Key<T> key, T value);
}
