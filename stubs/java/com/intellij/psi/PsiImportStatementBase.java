// Stand-in for IntelliJ's PsiImportStatementBase: a normal or static import.
package com.intellij.psi;

public interface PsiImportStatementBase extends PsiElement {
    boolean isOnDemand();

    /** The imported name without ".*" (a class or package, for static imports a class or member). */
    String getQualifiedName();
}
