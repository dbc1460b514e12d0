// Stand-in for IntelliJ's PsiWhiteSpace: a run of white space between elements.
package com.intellij.psi;

public interface PsiWhiteSpace extends PsiElement {
}
