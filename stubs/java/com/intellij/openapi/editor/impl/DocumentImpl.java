// Stand-in for IntelliJ's DocumentImpl: the text, a line index and a modification stamp.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;

import java.util.ArrayList;
import java.util.List;

public class DocumentImpl implements Document {
    private String text;

    private int[] lineStarts;

    private long modificationStamp;

    private boolean readOnly;

    public DocumentImpl(CharSequence text) {
        // Converts CRLF to LF, whereas IntelliJ's DocumentImpl by default rejects text that
        // contains carriage returns.
        setTextInternal(text.toString().replace("\r\n", "\n"));
    }

    private void setTextInternal(String newText) {
        text = newText;
        List<Integer> starts = new ArrayList<>();
        starts.add(0);
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                starts.add(i + 1);
            }
        }
        lineStarts = starts.stream().mapToInt(Integer::intValue).toArray();
        modificationStamp++;
    }

    @Override
    public synchronized String getText() {
        return text;
    }

    @Override
    public synchronized int getLineCount() {
        return text.isEmpty() ? 0 : lineStarts.length;
    }

    @Override
    public synchronized int getLineNumber(int offset) {
        int low = 0;
        int high = lineStarts.length - 1;
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (lineStarts[mid] <= offset) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    @Override
    public synchronized int getLineStartOffset(int line) {
        if (line < 0 || line >= lineStarts.length) {
            throw new IndexOutOfBoundsException("wrong line: " + line + ", line count: " + lineStarts.length);
        }
        return lineStarts[line];
    }

    @Override
    public synchronized int getLineEndOffset(int line) {
        if (line < 0 || line >= lineStarts.length) {
            throw new IndexOutOfBoundsException("wrong line: " + line + ", line count: " + lineStarts.length);
        }
        return line + 1 < lineStarts.length ? lineStarts[line + 1] - 1 : text.length();
    }

    @Override
    public synchronized void setText(CharSequence newText) {
        // The edit goes through even after setReadOnly(true); IntelliJ throws
        // ReadOnlyModificationException on a read-only document.
        setTextInternal(newText.toString().replace("\r\n", "\n"));
    }

    @Override
    public synchronized void insertString(int offset, CharSequence s) {
        setText(text.substring(0, offset) + s + text.substring(offset));
    }

    @Override
    public synchronized void replaceString(int startOffset, int endOffset, CharSequence s) {
        setText(text.substring(0, startOffset) + s + text.substring(endOffset));
    }

    @Override
    public synchronized void deleteString(int startOffset, int endOffset) {
        replaceString(startOffset, endOffset, "");
    }

    @Override
    public synchronized long getModificationStamp() {
        return modificationStamp;
    }

    @Override
    public boolean isWritable() {
        return !readOnly;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
