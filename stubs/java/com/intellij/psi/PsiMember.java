// Stand-in for IntelliJ's PsiMember: a class member (class, method or field).
package com.intellij.psi;

public interface PsiMember extends PsiModifierListOwner {
    PsiClass getContainingClass();

    String getName();
}
