/*
 * Finds the classes under a directory tree that tests can be generated for, leaving out any file
 * whose path equals one of the given test files. getPsiClasses turns the test files into a set of
 * path strings. It then runs the recursive collect inside a read action so PSI may be accessed.
 * collect checks each Java file's top-level classes with isTestable.
 */
package com.huawei.utcore.java.utils;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 可生成测试的检查工具类
 */
public class CheckUtil {
    /**
     * 目录下（递归）可以生成测试的源类：有方法体的非私有方法的顶层类（不含接口、注解类型），
     * 不含测试文件中的类
     *
     * @param directory 目录
     * @param testPsiFiles 测试文件
     * @return 源类
     */
    public static List<PsiClass> getPsiClasses(PsiDirectory directory, List<PsiFile> testPsiFiles) {
        List<PsiClass> result = new ArrayList<>();
        if (directory == null) {
            return result;
        }
        // A null list excludes nothing, and a test file without a VirtualFile contributes no path,
        // so it cannot exclude anything.
        Set<String> testPaths = testPsiFiles == null ? Set.of() : testPsiFiles.stream()
            .map(PsiFile::getVirtualFile)
            .filter(Objects::nonNull)
            .map(VirtualFile::getPath)
            .collect(Collectors.toSet());
        ReadAction.run(() -> collect(directory, testPaths, result));
        return result;
    }

    private static void collect(PsiDirectory directory, Set<String> testPaths, List<PsiClass> result) {
        for (PsiFile file : directory.getFiles()) {
            // Because && binds tighter than ||, every non-Java file is skipped. A Java file is
            // skipped only when it has a VirtualFile whose path is a test path.
            if (!(file instanceof PsiJavaFile) || file.getVirtualFile() != null
                && testPaths.contains(file.getVirtualFile().getPath())) {
                continue;
            }
            Arrays.stream(((PsiJavaFile) file).getClasses())
                .filter(CheckUtil::isTestable)
                .forEach(result::add);
        }
        for (PsiDirectory subdirectory : directory.getSubdirectories()) {
            collect(subdirectory, testPaths, result);
        }
    }

    private static boolean isTestable(PsiClass psiClass) {
        if (psiClass.isInterface() || psiClass.isAnnotationType()) {
            return false;
        }
        // A class qualifies when at least one method has a body, is not private and is not a test
        // method, so classes with only abstract or private methods are left out.
        return Arrays.stream(psiClass.getMethods())
            .anyMatch(method -> method.getBody() != null && !method.hasModifierProperty("private")
                && !isTestMethod(method));
    }

    private static boolean isTestMethod(PsiMethod method) {
        return PsiMethodUtil.isTest(method);
    }
}
