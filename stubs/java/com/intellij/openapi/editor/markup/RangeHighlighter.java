// Stand-in for IntelliJ's RangeHighlighter: a marked range of an editor with its gutter renderer.
package com.intellij.openapi.editor.markup;

public interface RangeHighlighter {
    LineMarkerRenderer getLineMarkerRenderer();

    int getStartOffset();

    int getEndOffset();

    boolean isValid();
}
