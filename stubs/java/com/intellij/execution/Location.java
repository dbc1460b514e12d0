// Stand-in for IntelliJ's Location: a place in the code a run can be created from.
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public abstract class Location<E extends PsiElement> {
    public abstract E getPsiElement();

    public abstract Project getProject();
}
