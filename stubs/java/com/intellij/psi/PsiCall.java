// Stand-in for IntelliJ's PsiCall: a call that resolves to a method or constructor.
package com.intellij.psi;

public interface PsiCall extends PsiElement {
    /** The called method (own file, other project files, library jars or the JDK), or null. */
    PsiMethod resolveMethod();
}
