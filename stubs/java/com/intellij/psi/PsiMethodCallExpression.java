// Stand-in for IntelliJ's PsiMethodCallExpression: a method call.
package com.intellij.psi;

public interface PsiMethodCallExpression extends PsiCallExpression {
}
