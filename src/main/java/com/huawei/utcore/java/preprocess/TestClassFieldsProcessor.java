/*
 * Fills the context's test-class field list from the test file that already exists for the source
 * method's class. When there is no such file on disk, or it has no main class, the context is left
 * untouched. testFile asks FileUtil for the expected test path, keeps it only if it exists, and
 * maps it to a VirtualFile and then a PsiFile. testClass takes that file's main class, and parse
 * renders each of its fields.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * 已有测试类的字段声明（测试文件不存在时不填）
 */
public class TestClassFieldsProcessor extends PreProcessor {
    public TestClassFieldsProcessor(ContextInfo contextInfo, PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(contextInfo, psiMethod, testFramework, mockFramework);
    }

    @Override
    protected void parse() {
        // Each field becomes its declaration text via PreProcessUtil.getFieldDeclaration, in
        // declaration order. An absent test file or class skips the setter entirely rather than
        // storing an empty list.
        testClass(psiMethod).ifPresent(testClass -> contextInfo.setTestClassFields(
            Arrays.stream(testClass.getFields())
                .map(PreProcessUtil::getFieldDeclaration)
                .collect(Collectors.toList())));
    }

    /**
     * 源类已存在的测试文件
     *
     * @param psiMethod 源方法
     * @return 测试文件
     */
    static Optional<PsiFile> testFile(PsiMethod psiMethod) {
        PsiClass psiClass = psiMethod.getContainingClass();
        if (psiClass == null) {
            return Optional.empty();
        }
        return FileUtil.getTestFile(psiClass)
            .filter(File::exists)
            .map(file -> LocalFileSystem.getInstance().findFileByIoFile(file))
            .map(virtualFile -> PsiManager.getInstance(psiMethod.getProject()).findFile(virtualFile));
    }

    private static Optional<PsiClass> testClass(PsiMethod psiMethod) {
        return testFile(psiMethod).flatMap(PsiClassUtil::getMainClass);
    }
}
