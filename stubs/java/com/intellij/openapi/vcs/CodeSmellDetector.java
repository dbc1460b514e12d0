// Stand-in for IntelliJ's CodeSmellDetector: the problems of each file's current document text, from
// javac (see codeInsight.daemon.impl.DaemonCodeAnalyzerImpl), warnings and errors.
package com.intellij.openapi.vcs;

import com.intellij.codeInsight.CodeSmellInfo;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public class CodeSmellDetector {
    private final Project project;

    public CodeSmellDetector(Project project) {
        this.project = project;
    }

    public static CodeSmellDetector getInstance(Project project) {
        return project.getService(CodeSmellDetector.class);
    }

    /**
     * IntelliJ's version runs the analysis under a modal progress and requires the UI thread; this
     * stub does neither and simply gathers each document's warnings and errors.
     */
    public List<CodeSmellInfo> findCodeSmells(List<? extends VirtualFile> files) {
        List<CodeSmellInfo> smells = new ArrayList<>();
        for (VirtualFile file : files) {
            Document document = file == null ? null : FileDocumentManager.getInstance().getDocument(file);
            if (document == null) {
                continue;
            }
            for (HighlightInfo info : DaemonCodeAnalyzerImpl.getHighlights(document, HighlightSeverity.WARNING, project)) {
                smells.add(new CodeSmellInfo(document, info.getDescription(),
                    new TextRange(info.getStartOffset(), info.getEndOffset()), info.getSeverity()));
            }
        }
        return smells;
    }
}
