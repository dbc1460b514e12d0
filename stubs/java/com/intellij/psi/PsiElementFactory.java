// Stand-in for IntelliJ's PsiElementFactory: elements parsed from text, ready to be added to a file.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.JavaFileImpl;
import com.intellij.psi.impl.SourceElement.Kind;

/**
 * The context argument is ignored and each member is parsed on its own, whereas IntelliJ resolves
 * the created element's references against the context.
 */
public class PsiElementFactory {
    private final Project project;

    public PsiElementFactory(Project project) {
        this.project = project;
    }

    public static PsiElementFactory getInstance(Project project) {
        return project.getService(PsiElementFactory.class);
    }

    public PsiMethod createMethodFromText(String text, PsiElement context) {
        return (PsiMethod) JavaFileImpl.parseMember(PsiManager.getInstance(project), text, Kind.METHOD);
    }

    public PsiField createFieldFromText(String text, PsiElement context) {
        return (PsiField) JavaFileImpl.parseMember(PsiManager.getInstance(project), text, Kind.FIELD);
    }

    public PsiClass createClassFromText(String text, PsiElement context) {
        return (PsiClass) JavaFileImpl.parseMember(PsiManager.getInstance(project), text, Kind.CLASS);
    }

    public PsiImportStatement createImportStatement(PsiClass psiClass) {
        return (PsiImportStatement) JavaFileImpl.parseMember(PsiManager.getInstance(project),
            "import " + psiClass.getQualifiedName() + ";", Kind.IMPORT);
    }

    public PsiImportStatement createImportStatementOnDemand(String packageName) {
        return (PsiImportStatement) JavaFileImpl.parseMember(PsiManager.getInstance(project),
            "import " + packageName + ".*;", Kind.IMPORT);
    }
}
