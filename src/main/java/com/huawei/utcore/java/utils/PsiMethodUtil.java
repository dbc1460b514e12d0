/*
 * Decides whether a PSI method is a test. It first compares annotation simple names, cut from each
 * annotation's source text, against a fixed set. It then falls back to the JUnit 3 convention of a
 * public void no-argument testXxx method in a subclass of junit.framework.TestCase. isTest runs
 * both checks inside one ReadAction, and the two private helpers rely on it.
 */
package com.huawei.utcore.java.utils;

import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiType;

import java.util.Set;

/**
 * 测试方法相关工具类（与agent.util.PsiMethodUtil不同）
 */
public class PsiMethodUtil {
    /**
     * Simple names only, so org.junit.Test, org.junit.jupiter.api.Test and any other annotation
     * named Test all match.
     */
    private static final Set<String> TEST_ANNOTATIONS = Set.of("Test", "ParameterizedTest", "RepeatedTest",
        "TestFactory", "TestTemplate");

    /**
     * 是否测试方法：带JUnit4/JUnit5/TestNG的@Test类注解（按注解名文字判断，未解析的PSI也适用），
     * 或JUnit3 TestCase子类中的 public void testXxx()
     *
     * @param psiMethod 方法
     * @return 是否测试方法
     */
    public static boolean isTest(PsiMethod psiMethod) {
        if (psiMethod == null) {
            return false;
        }
        return ReadAction.compute(() -> {
            PsiModifierList modifierList = psiMethod.getModifierList();
            if (modifierList != null) {
                for (PsiAnnotation annotation : modifierList.getAnnotations()) {
                    // Names come from annotation text, not from resolution, so an annotation whose
                    // import cannot be resolved still matches.
                    if (TEST_ANNOTATIONS.contains(annotationName(annotation))) {
                        return true;
                    }
                }
            }
            return isJunit3Test(psiMethod);
        });
    }

    private static String annotationName(PsiAnnotation annotation) {
        String text = annotation.getText();
        if (text == null) {
            return "";
        }
        text = text.trim();
        if (text.startsWith("@")) {
            text = text.substring(1);
        }
        int paren = text.indexOf('(');
        if (paren >= 0) {
            text = text.substring(0, paren);
        }
        text = text.trim();
        return text.substring(text.lastIndexOf('.') + 1);
    }

    private static boolean isJunit3Test(PsiMethod psiMethod) {
        PsiType returnType = psiMethod.getReturnType();
        // "public void testAdd()" passes this gate; "public int testAdd()", "void testAdd()" and
        // "public void testAdd(int x)" fail. Constructors have a null return type and are
        // rejected.
        if (!psiMethod.getName().startsWith("test") || returnType == null
            || !"void".equals(returnType.getPresentableText()) || !psiMethod.hasModifierProperty("public")
            || psiMethod.getParameterList().getParametersCount() != 0) {
            return false;
        }
        // The walk starts at the containing class's superclass, so TestCase's own methods do not
        // count. It stops when getSuperClass returns null; a method with no containing class
        // starts at null and returns false.
        for (PsiClass superClass = psiMethod.getContainingClass() == null ? null
            : psiMethod.getContainingClass().getSuperClass(); superClass != null;
            superClass = superClass.getSuperClass()) {
            if ("junit.framework.TestCase".equals(superClass.getQualifiedName())) {
                return true;
            }
        }
        return false;
    }
}
