// Stand-in for IntelliJ's PsiCodeBlock: a block in braces (e.g. a method body).
package com.intellij.psi;

public interface PsiCodeBlock extends PsiElement {
}
