// Stand-in for IntelliJ's ConfigurationContext: the run configuration for a place in the code. A method
// gives a JUnit configuration of that test method, a class or file (its first top-level class) or any
// element inside a class gives one of the class, in the module that holds the file.
package com.intellij.execution.actions;

import com.intellij.execution.Location;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.impl.RunnerAndConfigurationSettingsImpl;
import com.intellij.execution.junit.JUnitConfiguration;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Objects;

public class ConfigurationContext {
    private final PsiElement element;

    private final Project project;

    private RunnerAndConfigurationSettings configuration;

    private boolean configurationCreated;

    public ConfigurationContext(PsiElement element) {
        this.element = element;
        this.project = element.getProject();
    }

    public static ConfigurationContext createEmptyContextForLocation(Location<?> location) {
        return new ConfigurationContext(location.getPsiElement());
    }

    public Project getProject() {
        return project;
    }

    public PsiElement getPsiLocation() {
        return element;
    }

    public RunManager getRunManager() {
        return RunManager.getInstance(project);
    }

    public DataContext getDefaultDataContext() {
        return dataId -> "project".equals(dataId) ? project : "psi.Element".equals(dataId) ? element : null;
    }

    /** A new configuration for this place (the same one on each call), or null when it has no class to run. */
    public synchronized RunnerAndConfigurationSettings getConfiguration() {
        if (!configurationCreated) {
            configurationCreated = true;
            JUnitConfiguration junit = createJUnitConfiguration();
            configuration = junit == null ? null : new RunnerAndConfigurationSettingsImpl(junit);
        }
        return configuration;
    }

    /** The stored configuration of the run manager that runs the same class and method, or null. */
    public RunnerAndConfigurationSettings findExisting() {
        JUnitConfiguration wanted = createJUnitConfiguration();
        if (wanted == null) {
            return null;
        }
        for (RunnerAndConfigurationSettings settings : getRunManager().getAllSettings()) {
            if (settings.getConfiguration() instanceof JUnitConfiguration) {
                JUnitConfiguration existing = (JUnitConfiguration) settings.getConfiguration();
                if (existing.getTestClassName().equals(wanted.getTestClassName())
                        && Objects.equals(existing.getTestMethodName(), wanted.getTestMethodName())
                        && existing.getModule() == wanted.getModule()) {
                    return settings;
                }
            }
        }
        return null;
    }

    private JUnitConfiguration createJUnitConfiguration() {
        PsiClass psiClass = null;
        String method = null;
        if (element instanceof PsiMethod) {
            psiClass = ((PsiMethod) element).getContainingClass();
            method = ((PsiMethod) element).getName();
        } else if (element instanceof PsiClass) {
            psiClass = (PsiClass) element;
        } else if (element instanceof PsiJavaFile) {
            PsiClass[] classes = ((PsiJavaFile) element).getClasses();
            String fileClass = ((PsiJavaFile) element).getName().replaceFirst("\\.java$", "");
            for (PsiClass candidate : classes) {
                if (psiClass == null || fileClass.equals(candidate.getName())) {
                    psiClass = candidate;
                }
            }
        } else if (element != null) {
            psiClass = PsiTreeUtil.getParentOfType(element, PsiClass.class);
        }
        if (psiClass == null || psiClass.getQualifiedName() == null) {
            return null;
        }
        PsiFile file = psiClass.getContainingFile();
        VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
        Module module = virtualFile == null ? null : ModuleUtil.findModuleForFile(virtualFile, project);
        if (module == null) {
            return null;
        }
        return new JUnitConfiguration(project, module, binaryName(psiClass), method);
    }

    /** The class name the JVM knows: nested classes joined with '$'. */
    private static String binaryName(PsiClass psiClass) {
        PsiClass outer = psiClass.getContainingClass();
        return outer == null ? psiClass.getQualifiedName() : binaryName(outer) + "$" + psiClass.getName();
    }
}
