// Stand-in for IntelliJ's PsiClassType: a class, interface or type-variable type.
package com.intellij.psi;

public abstract class PsiClassType extends PsiType {
    /** The class of this type (source or library), or null. */
    public abstract PsiClass resolve();

    public abstract String getClassName();
}
