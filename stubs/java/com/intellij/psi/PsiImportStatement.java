// Stand-in for IntelliJ's PsiImportStatement: a non-static import.
package com.intellij.psi;

public interface PsiImportStatement extends PsiImportStatementBase {
}
