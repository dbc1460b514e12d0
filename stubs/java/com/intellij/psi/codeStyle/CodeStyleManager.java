// Stand-in for IntelliJ's CodeStyleManager. There is no formatter: reformatting keeps the text as it is.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class CodeStyleManager {
    private final Project project;

    public CodeStyleManager(Project project) {
        this.project = project;
    }

    public static CodeStyleManager getInstance(Project project) {
        return project.getService(CodeStyleManager.class);
    }

    public Project getProject() {
        return project;
    }

    public PsiElement reformat(PsiElement element) {
        return element;
    }

    public PsiElement reformat(PsiElement element, boolean canChangeWhiteSpacesOnly) {
        return element;
    }

    public void reformatText(PsiFile file, int startOffset, int endOffset) {
    }
}
