// Stand-in for IntelliJ's PsiModifierList: the annotations and modifier keywords of a declaration.
package com.intellij.psi;

public interface PsiModifierList extends PsiElement {
    boolean hasModifierProperty(String name);

    boolean hasExplicitModifier(String name);

    PsiAnnotation[] getAnnotations();

    default PsiAnnotation findAnnotation(String qualifiedName) {
        for (PsiAnnotation annotation : getAnnotations()) {
            if (qualifiedName.equals(annotation.getQualifiedName())) {
                return annotation;
            }
        }
        return null;
    }
}
