// Stand-in for IntelliJ's PsiAnnotation.
package com.intellij.psi;

public interface PsiAnnotation extends PsiElement {
    PsiAnnotation[] EMPTY_ARRAY = new PsiAnnotation[0];

    /** The resolved name, or the name as written when it does not resolve. */
    String getQualifiedName();
}
