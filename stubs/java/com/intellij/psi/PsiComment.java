// Stand-in for IntelliJ's PsiComment: a line, block or doc comment.
package com.intellij.psi;

public interface PsiComment extends PsiElement {
}
