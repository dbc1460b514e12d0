/*
 * Records the signatures of the enclosing class's constructors in ContextInfo, each formatted by
 * PreProcessUtil.getMethodSignature.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * 源类构造函数的签名
 */
public class SourceClassConstructorsProcessor extends PreProcessor {
    public SourceClassConstructorsProcessor(ContextInfo contextInfo, PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(contextInfo, psiMethod, testFramework, mockFramework);
    }

    @Override
    protected void parse() {
        PsiClass psiClass = sourceClass();
        // With no enclosing class, the entry is left unset.
        if (psiClass == null) {
            return;
        }
        // getConstructors returns only constructors written in the source, so a class that relies
        // on the implicit default constructor yields an empty list.
        contextInfo.setSourceClassConstructors(Arrays.stream(psiClass.getConstructors())
            .map(PreProcessUtil::getMethodSignature)
            .collect(Collectors.toList()));
    }
}
