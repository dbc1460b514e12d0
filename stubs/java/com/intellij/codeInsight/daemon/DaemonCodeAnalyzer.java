// Stand-in for IntelliJ's DaemonCodeAnalyzer: highlighting is computed on request from the current text
// (see impl.DaemonCodeAnalyzerImpl), so a restart has nothing to do.
package com.intellij.codeInsight.daemon;

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public abstract class DaemonCodeAnalyzer {
    public static DaemonCodeAnalyzer getInstance(Project project) {
        return project.getService(DaemonCodeAnalyzerImpl.class);
    }

    public abstract void restart(PsiFile file);

    public abstract void restart();
}
