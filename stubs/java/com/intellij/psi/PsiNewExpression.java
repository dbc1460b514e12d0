// Stand-in for IntelliJ's PsiNewExpression: an instance creation (resolveMethod is null for an implicit constructor).
package com.intellij.psi;

public interface PsiNewExpression extends PsiCallExpression {
}
