// Stand-in for IntelliJ's PsiPackage: a Java package over the project's source roots and library jars.
package com.intellij.psi;

import com.intellij.psi.search.GlobalSearchScope;

public interface PsiPackage extends PsiElement {
    String getQualifiedName();

    String getName();

    PsiDirectory[] getDirectories();

    PsiDirectory[] getDirectories(GlobalSearchScope scope);
}
