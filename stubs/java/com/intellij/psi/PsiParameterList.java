// Stand-in for IntelliJ's PsiParameterList: the parameters of a method, text with the parentheses.
package com.intellij.psi;

public interface PsiParameterList extends PsiElement {
    PsiParameter[] getParameters();

    default int getParametersCount() {
        return getParameters().length;
    }

    default boolean isEmpty() {
        return getParametersCount() == 0;
    }
}
