// Stand-in for IntelliJ's PsiParameter: a method parameter.
package com.intellij.psi;

public interface PsiParameter extends PsiModifierListOwner {
    String getName();

    PsiType getType();
}
