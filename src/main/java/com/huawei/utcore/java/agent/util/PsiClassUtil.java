package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.postprocess.TestMethodJavaDocProcessor;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.codeStyle.CodeStyleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Classes of the files the agent works on (the class-level helpers of java.utils.PsiClassUtil are
 * reused for the main class).
 */
public class PsiClassUtil {
    /**
     * The main top-level class of the .java file at a path.
     *
     * @param path    absolute or project-relative path
     * @param project the project
     * @return the class, or null when the file or its class is missing
     */
    public static PsiClass getPsiClassByFilePath(String path, Project project) {
        VirtualFile file = FileUtil.getFileByPath(path, project);
        if (file == null) {
            return null;
        }
        PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(file));
        if (psiFile == null) {
            return null;
        }
        return ReadAction.compute(() -> com.huawei.utcore.java.utils.PsiClassUtil.getMainClass(psiFile).orElse(null));
    }

    /**
     * The public methods the class declares (constructors excluded), in declaration order.
     *
     * @param psiClass the class
     * @return the methods; empty for null
     */
    public static List<PsiMethod> collectPublicMethods(PsiClass psiClass) {
        List<PsiMethod> methods = new ArrayList<>();
        if (psiClass == null) {
            return methods;
        }
        ReadAction.run(() -> {
            for (PsiMethod method : psiClass.getMethods()) {
                if (!method.isConstructor() && method.hasModifierProperty(PsiModifier.PUBLIC)) {
                    methods.add(method);
                }
            }
        });
        return methods;
    }

    /**
     * Reformats the class and gives its test methods javadoc (a plain comment before a test method
     * becomes its javadoc; one without any gets a line on the source method and the case), saved.
     *
     * @param psiClass the test class (null is ignored)
     * @param project  the project
     */
    public static void formatJavaDoc(PsiClass psiClass, Project project) {
        if (psiClass == null) {
            return;
        }
        WriteCommandAction.runWriteCommandAction(project, () -> {
            try {
                CodeStyleManager.getInstance(project).reformat(psiClass);
                PsiFile file = psiClass.getContainingFile();
                String text = file.getText();
                String formatted = new TestMethodJavaDocProcessor(WorkFlowContext.getInstance(project).getSourceMethod(),
                    null, null).process(text);
                if (!formatted.equals(text)) {
                    ContentUtil.saveDocumentContent(file, formatted);
                }
            } catch (Exception e) {
                LogUtil.error("formatJavaDoc error", e);
            }
        });
    }
}
