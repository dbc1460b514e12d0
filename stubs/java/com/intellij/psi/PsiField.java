// Stand-in for IntelliJ's PsiField: one declared field variable.
package com.intellij.psi;

public interface PsiField extends PsiMember {
    PsiField[] EMPTY_ARRAY = new PsiField[0];

    PsiType getType();
}
