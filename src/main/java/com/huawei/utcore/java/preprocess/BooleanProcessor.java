/*
 * Sets the yes/no facts about one source method in the shared ContextInfo: its static, private and
 * constructor modifiers, whether it returns void, what kind of class encloses it, and whether a
 * test file for that class exists on disk.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.FileUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiType;

import java.io.File;

/**
 * 布尔信息：源方法是否static/private/void/构造函数，所在类是否抽象类/接口，是否已有测试文件
 */
public class BooleanProcessor extends PreProcessor {
    public BooleanProcessor(ContextInfo contextInfo, PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(contextInfo, psiMethod, testFramework, mockFramework);
    }

    @Override
    protected void parse() {
        PsiClass psiClass = sourceClass();
        PsiType returnType = psiMethod.getReturnType();
        contextInfo.setStatic(psiMethod.hasModifierProperty(PsiModifier.STATIC));
        contextInfo.setPrivate(psiMethod.hasModifierProperty(PsiModifier.PRIVATE));
        contextInfo.setConstructor(psiMethod.isConstructor());
        // A null return type, as for a constructor, counts as not void; only the primitive void
        // has "void" as its presentable text.
        contextInfo.setVoid(returnType != null && "void".equals(returnType.getPresentableText()));
        contextInfo.setInterface(psiClass != null && psiClass.isInterface());
        // Interfaces are excluded first, so the two flags can never both be set: an interface sets
        // only the interface flag.
        contextInfo.setAbstractClass(psiClass != null && !psiClass.isInterface()
            && psiClass.hasModifierProperty(PsiModifier.ABSTRACT));
        // A test file counts only if its path exists; with no enclosing class the flag is false
        // and FileUtil is not called.
        contextInfo.setHasTestFile(psiClass != null && FileUtil.getTestFile(psiClass).filter(File::exists).isPresent());
    }
}
