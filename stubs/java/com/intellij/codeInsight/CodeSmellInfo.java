// Stand-in for IntelliJ's CodeSmellInfo: one problem of a file with its document, 0-based start line and
// column, message and severity.
package com.intellij.codeInsight;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;

public final class CodeSmellInfo {
    private final Document document;

    private final String description;

    private final TextRange textRange;

    private final HighlightSeverity severity;

    public CodeSmellInfo(Document document, String description, TextRange textRange, HighlightSeverity severity) {
        this.document = document;
        this.description = description;
        this.textRange = textRange;
        this.severity = severity;
    }

    public Document getDocument() {
        return document;
    }

    public String getDescription() {
        return description;
    }

    public TextRange getTextRange() {
        return textRange;
    }

    public HighlightSeverity getSeverity() {
        return severity;
    }

    public int getStartLine() {
        return document.getLineNumber(textRange.getStartOffset());
    }

    public int getStartColumn() {
        return textRange.getStartOffset() - document.getLineStartOffset(getStartLine());
    }

    @Override
    public String toString() {
        return severity + " " + (getStartLine() + 1) + ":" + getStartColumn() + " " + description;
    }
}
