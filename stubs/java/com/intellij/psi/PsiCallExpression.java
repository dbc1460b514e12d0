// Stand-in for IntelliJ's PsiCallExpression: a method call or a new-expression.
package com.intellij.psi;

public interface PsiCallExpression extends PsiCall {
}
