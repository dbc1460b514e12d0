// Stand-in for IntelliJ's PsiImportStaticStatement: a static import.
package com.intellij.psi;

public interface PsiImportStaticStatement extends PsiImportStatementBase {
}
