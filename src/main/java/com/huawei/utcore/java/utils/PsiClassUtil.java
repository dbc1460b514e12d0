/*
 * Finds classes in Java PSI files and answers questions about them, reading PSI only inside
 * ReadAction calls. The main-class lookup feeds the annotation-type filter, and test-method
 * listing hands each method to PsiMethodUtil.isTest. The test-file check builds a package-relative
 * path under the read lock but probes the disk outside it. Null or non-Java input gives an empty
 * result or false rather than an exception.
 */
package com.huawei.utcore.java.utils;

import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * PsiClass工具类（与agent.util.PsiClassUtil不同）
 */
public class PsiClassUtil {
    /**
     * The trailing dots make each entry match whole package segments: "javassist.Foo" does not
     * start with "java.", and "sunrise.Foo" does not start with "sun.".
     */
    private static final String[] JDK_PACKAGES = {"java.", "javax.", "jdk.", "sun.", "com.sun."};

    /**
     * 文件的主类：与文件同名的顶层类，没有时取第一个顶层类
     *
     * @param psiFile 文件，可为null
     * @return 主类
     */
    public static Optional<PsiClass> getMainClass(PsiFile psiFile) {
        // instanceof is false for null, so a null file and a non-Java file both return empty
        // without taking a read action.
        if (!(psiFile instanceof PsiJavaFile)) {
            return Optional.empty();
        }
        return ReadAction.compute(() -> {
            PsiClass[] classes = ((PsiJavaFile) psiFile).getClasses();
            if (classes.length == 0) {
                return Optional.<PsiClass>empty();
            }
            String name = psiFile.getName();
            // Strips the five characters of ".java", so "Cart.java" gives "Cart"; a name without
            // that suffix is compared as it is.
            String baseName = name != null && name.endsWith(".java") ? name.substring(0, name.length() - 5) : name;
            // When no top-level class matches the base name, the first one wins: Util.java holding
            // only class Helper gives Helper. The empty case has already returned above.
            return Optional.of(Arrays.stream(classes)
                .filter(psiClass -> psiClass.getName() != null && psiClass.getName().equals(baseName))
                .findFirst()
                .orElse(classes[0]));
        });
    }

    /**
     * 文件中可用的主类：主类存在且不是注解类型
     *
     * @param psiFile 文件
     * @return 主类
     */
    public static Optional<PsiClass> getValidClass(PsiFile psiFile) {
        // The annotation check takes its own ReadAction because getMainClass's read action has
        // ended by the time the Optional is filtered.
        return getMainClass(psiFile).filter(psiClass -> !ReadAction.compute(psiClass::isAnnotationType));
    }

    /**
     * 文件中的所有类，含嵌套类（先外后内）
     *
     * @param psiFile 文件
     * @return 类列表
     */
    public static List<PsiClass> getAllClassesRecursive(PsiFile psiFile) {
        List<PsiClass> result = new ArrayList<>();
        if (!(psiFile instanceof PsiJavaFile)) {
            return result;
        }
        // The list is filled inside the read action and returned afterwards; a non-Java file
        // leaves it empty.
        ReadAction.run(() -> {
            for (PsiClass psiClass : ((PsiJavaFile) psiFile).getClasses()) {
                collect(psiClass, result);
            }
        });
        return result;
    }

    /**
     * Pre-order walk, so each class comes before its nested classes: top-level A containing B
     * containing C, then D, gives A, B, C, D. It reads PSI and relies on the caller's read action.
     */
    private static void collect(PsiClass psiClass, List<PsiClass> result) {
        result.add(psiClass);
        for (PsiClass inner : psiClass.getInnerClasses()) {
            collect(inner, result);
        }
    }

    /**
     * 类中的测试方法
     *
     * @param psiClass 测试类
     * @return 测试方法
     */
    public static List<PsiMethod> getTestMethods(PsiClass psiClass) {
        if (psiClass == null) {
            return new ArrayList<>();
        }
        // Only the method array is read under this ReadAction; isTest takes its own read action
        // for each method.
        return Arrays.stream(ReadAction.compute(psiClass::getMethods))
            .filter(PsiMethodUtil::isTest)
            .collect(Collectors.toList());
    }

    /**
     * 方法所在类是否JDK的类（java.、javax.、jdk.、sun.、com.sun.开头）
     *
     * @param psiClass 方法所在类
     * @return 是否JDK类
     */
    public static boolean isJdkClass(PsiClass psiClass) {
        if (psiClass == null) {
            return false;
        }
        // Classes without a qualified name, such as anonymous or local classes, count as non-JDK.
        String qualifiedName = ReadAction.compute(psiClass::getQualifiedName);
        if (qualifiedName == null) {
            return false;
        }
        // "java.util.List" matches "java." and "com.sun.net.httpserver.HttpServer" matches
        // "com.sun.".
        return Arrays.stream(JDK_PACKAGES).anyMatch(qualifiedName::startsWith);
    }

    /**
     * 类在某个测试源码根下是否已有测试文件（包路径/类名Test.java）
     *
     * @param psiClass 源类
     * @param testSourcePaths 测试源码根的路径
     * @return 是否已有测试文件
     */
    public static boolean hasTestFile(PsiClass psiClass, List<String> testSourcePaths) {
        if (psiClass == null || testSourcePaths == null) {
            return false;
        }
        // Class Cart in package shop gives "shop/CartTest.java", and the default package gives
        // "CartTest.java". A containing file that is not Java is treated as the default package.
        // Only the class's own simple name is used, so a nested class Inner looks for
        // InnerTest.java.
        String relativePath = ReadAction.compute(() -> {
            PsiFile file = psiClass.getContainingFile();
            String packageName = file instanceof PsiJavaFile ? ((PsiJavaFile) file).getPackageName() : "";
            String packagePath = packageName.isEmpty() ? "" : packageName.replace('.', '/') + "/";
            return packagePath + psiClass.getName() + "Test.java";
        });
        // Null roots are skipped and an empty root list gives false. The path must name an
        // existing regular file, so a directory called CartTest.java does not count.
        return testSourcePaths.stream()
            .filter(root -> root != null)
            .anyMatch(root -> new File(root, relativePath).isFile());
    }
}
