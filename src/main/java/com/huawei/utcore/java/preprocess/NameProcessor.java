/*
 * Fills the naming entries of ContextInfo: the method name, the file name, the class name, the
 * package name and a derived test class name. Each falls back to an empty string when the class or
 * the Java file is unavailable.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;

/**
 * 名称信息：源方法名、源文件名(cls)、类名、包名、测试类名
 */
public class NameProcessor extends PreProcessor {
    public NameProcessor(ContextInfo contextInfo, PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(contextInfo, psiMethod, testFramework, mockFramework);
    }

    @Override
    protected void parse() {
        PsiClass psiClass = sourceClass();
        PsiJavaFile file = sourceFile();
        contextInfo.setSourceMethodName(psiMethod.getName());
        // The file name includes its extension, so a method in Foo.java gives "Foo.java".
        contextInfo.setCls(file == null ? "" : file.getName());
        String className = psiClass == null ? "" : psiClass.getName();
        contextInfo.setClassName(className);
        contextInfo.setPackageName(file == null ? "" : file.getPackageName());
        // Foo gives FooTest; with no enclosing class the class name is empty, so the result is
        // just "Test".
        contextInfo.setTestClassName(className + "Test");
    }
}
