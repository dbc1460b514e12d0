// Stand-in for IntelliJ's Document: editable text with a 0-based line index.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.TextRange;

public interface Document {
    String getText();

    default String getText(TextRange range) {
        return range.substring(getText());
    }

    default CharSequence getCharsSequence() {
        return getText();
    }

    default CharSequence getImmutableCharSequence() {
        return getText();
    }

    default int getTextLength() {
        return getText().length();
    }

    int getLineCount();

    int getLineNumber(int offset);

    int getLineStartOffset(int line);

    int getLineEndOffset(int line);

    void setText(CharSequence text);

    void insertString(int offset, CharSequence text);

    void replaceString(int startOffset, int endOffset, CharSequence text);

    void deleteString(int startOffset, int endOffset);

    long getModificationStamp();

    boolean isWritable();

    void setReadOnly(boolean readOnly);
}
