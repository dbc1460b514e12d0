// Stand-in for IntelliJ's PsiImportList: the import statements of a Java file.
package com.intellij.psi;

public interface PsiImportList extends PsiElement {
    /** Single-type and on-demand imports, without static imports. */
    PsiImportStatement[] getImportStatements();

    PsiImportStatementBase[] getAllImportStatements();

    default PsiImportStatement findSingleClassImportStatement(String qualifiedName) {
        for (PsiImportStatement statement : getImportStatements()) {
            if (!statement.isOnDemand() && qualifiedName.equals(statement.getQualifiedName())) {
                return statement;
            }
        }
        return null;
    }

    default PsiImportStatement findOnDemandImportStatement(String packageName) {
        for (PsiImportStatement statement : getImportStatements()) {
            if (statement.isOnDemand() && packageName.equals(statement.getQualifiedName())) {
                return statement;
            }
        }
        return null;
    }
}
