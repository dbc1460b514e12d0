// Stand-in for IntelliJ's PsiJavaFile: a Java compilation unit.
package com.intellij.psi;

public interface PsiJavaFile extends PsiFile {
    PsiClass[] getClasses();

    String getPackageName();

    PsiImportList getImportList();
}
