// Stand-in for IntelliJ's PsiLocation: a location given by a PSI element.
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public class PsiLocation<E extends PsiElement> extends Location<E> {
    private final E element;

    private final Project project;

    public PsiLocation(E element) {
        this(element.getProject(), element);
    }

    public PsiLocation(Project project, E element) {
        this.project = project;
        this.element = element;
    }

    @Override
    public E getPsiElement() {
        return element;
    }

    @Override
    public Project getProject() {
        return project;
    }
}
