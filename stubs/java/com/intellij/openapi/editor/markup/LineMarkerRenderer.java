// Stand-in for IntelliJ's LineMarkerRenderer: what an editor's gutter shows for a range (no painting here).
package com.intellij.openapi.editor.markup;

public interface LineMarkerRenderer {
}
