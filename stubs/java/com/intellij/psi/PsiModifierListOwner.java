// Stand-in for IntelliJ's PsiModifierListOwner: an element with modifiers and annotations.
package com.intellij.psi;

public interface PsiModifierListOwner extends PsiElement {
    PsiModifierList getModifierList();

    /** True for written modifiers and for the implicit ones (e.g. interface methods are public). */
    boolean hasModifierProperty(String name);

    PsiAnnotation[] getAnnotations();

    default PsiAnnotation getAnnotation(String qualifiedName) {
        for (PsiAnnotation annotation : getAnnotations()) {
            if (qualifiedName.equals(annotation.getQualifiedName())) {
                return annotation;
            }
        }
        return null;
    }

    default boolean hasAnnotation(String qualifiedName) {
        return getAnnotation(qualifiedName) != null;
    }
}
