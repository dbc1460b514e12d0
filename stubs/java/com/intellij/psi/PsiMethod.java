// Stand-in for IntelliJ's PsiMethod: a method or constructor, from source or a library.
package com.intellij.psi;

public interface PsiMethod extends PsiMember {
    PsiMethod[] EMPTY_ARRAY = new PsiMethod[0];

    /** null for abstract and library methods. */
    PsiCodeBlock getBody();

    PsiParameterList getParameterList();

    /** null for constructors. */
    PsiType getReturnType();

    boolean isConstructor();
}
