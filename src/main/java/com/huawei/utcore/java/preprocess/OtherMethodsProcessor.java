/*
 * Lists the signatures of the enclosing class's methods in ContextInfo, leaving out its
 * constructors and the source method itself.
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
 * 源类中其他方法（不含构造函数和源方法本身）的签名
 */
public class OtherMethodsProcessor extends PreProcessor {
    public OtherMethodsProcessor(ContextInfo contextInfo, PsiMethod psiMethod, TestFrameworkEnum testFramework,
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
        // Constructors are recorded separately by SourceClassConstructorsProcessor. The equality
        // check removes only the exact source method, so its overloads stay in the list.
        contextInfo.setOtherMethods(Arrays.stream(psiClass.getMethods())
            .filter(method -> !method.isConstructor())
            .filter(method -> !method.equals(psiMethod))
            .map(PreProcessUtil::getMethodSignature)
            .collect(Collectors.toList()));
    }
}
