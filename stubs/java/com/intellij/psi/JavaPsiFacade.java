// Stand-in for IntelliJ's JavaPsiFacade: classes and packages by name, over the project's source roots,
// its modules' library jars and the JDK.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.Resolver;
import com.intellij.psi.search.GlobalSearchScope;

/**
 * Lookups go to the Resolver, and findClass skips the scope check when scope is null, where
 * IntelliJ declares that parameter not-null.
 */
public class JavaPsiFacade {
    private final Project project;

    public JavaPsiFacade(Project project) {
        this.project = project;
    }

    public static JavaPsiFacade getInstance(Project project) {
        return project.getService(JavaPsiFacade.class);
    }

    public static PsiElementFactory getElementFactory(Project project) {
        return project.getService(PsiElementFactory.class);
    }

    public PsiElementFactory getElementFactory() {
        return getElementFactory(project);
    }

    public Project getProject() {
        return project;
    }

    public PsiClass findClass(String qualifiedName, GlobalSearchScope scope) {
        PsiClass found = Resolver.getInstance(project).findClass(qualifiedName);
        return found != null && scope != null && !scope.contains(found) ? null : found;
    }

    public PsiPackage findPackage(String qualifiedName) {
        return Resolver.getInstance(project).findPackage(qualifiedName);
    }
}
