// Stand-in for IntelliJ's JUnitUtil: recognises JUnit 5 and JUnit 4 test classes and methods by their
// annotations (and JUnit 3 by junit.framework.TestCase), over the PSI stand-in.
package com.intellij.execution.junit;

import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;

import java.util.HashSet;
import java.util.Set;

/**
 * Only annotations are checked here, matched by their exact qualified names, plus the TestCase
 * superclass for JUnit 3; IntelliJ's JUnitUtil checks more, such as whether the class can be run
 * at all.
 */
public class JUnitUtil {
    private static final Set<String> JUNIT5_METHOD_ANNOTATIONS = Set.of("org.junit.jupiter.api.Test",
        "org.junit.jupiter.api.TestFactory", "org.junit.jupiter.api.RepeatedTest",
        "org.junit.jupiter.api.TestTemplate", "org.junit.jupiter.params.ParameterizedTest");

    private static final Set<String> JUNIT5_CLASS_ANNOTATIONS = Set.of("org.junit.jupiter.api.Nested",
        "org.junit.jupiter.api.extension.ExtendWith", "org.junit.platform.suite.api.Suite");

    public static boolean isJUnit5TestClass(PsiClass psiClass, boolean checkAbstract) {
        if (psiClass == null || (checkAbstract && psiClass.hasModifierProperty(PsiModifier.ABSTRACT))) {
            return false;
        }
        if (hasAnyAnnotation(psiClass.getAnnotations(), JUNIT5_CLASS_ANNOTATIONS)) {
            return true;
        }
        return anyMethod(psiClass, method -> hasAnyAnnotation(method.getAnnotations(), JUNIT5_METHOD_ANNOTATIONS),
            new HashSet<>());
    }

    public static boolean isJUnit4TestClass(PsiClass psiClass) {
        if (psiClass == null) {
            return false;
        }
        if (psiClass.hasAnnotation("org.junit.runner.RunWith")) {
            return true;
        }
        return anyMethod(psiClass, JUnitUtil::isJUnit4TestAnnotated, new HashSet<>());
    }

    public static boolean isJUnit4TestAnnotated(PsiMethod method) {
        return method != null && method.hasAnnotation("org.junit.Test");
    }

    /** JUnit 3: the class extends junit.framework.TestCase (directly or not). */
    public static boolean isJUnit3TestClass(PsiClass psiClass) {
        for (PsiClass current = psiClass; current != null; current = current.getSuperClass()) {
            if ("junit.framework.TestCase".equals(current.getQualifiedName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTestClass(PsiClass psiClass) {
        return isJUnit5TestClass(psiClass, true) || isJUnit4TestClass(psiClass) || isJUnit3TestClass(psiClass);
    }

    private static boolean hasAnyAnnotation(PsiAnnotation[] annotations, Set<String> names) {
        for (PsiAnnotation annotation : annotations) {
            if (names.contains(annotation.getQualifiedName())) {
                return true;
            }
        }
        return false;
    }

    /** Whether a method of the class or of its superclasses matches. */
    private static boolean anyMethod(PsiClass psiClass, java.util.function.Predicate<PsiMethod> test,
            Set<PsiClass> seen) {
        if (psiClass == null || !seen.add(psiClass)) {
            return false;
        }
        for (PsiMethod method : psiClass.getMethods()) {
            if (test.test(method)) {
                return true;
            }
        }
        return anyMethod(psiClass.getSuperClass(), test, seen);
    }
}
