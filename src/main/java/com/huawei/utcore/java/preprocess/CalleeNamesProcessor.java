/*
 * Stores the distinct "ClassName.methodName" keys of the non-JDK methods the source method calls,
 * built on CalleesProcessor.resolvedCallees so both lists are filtered alike.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.intellij.psi.PsiMethod;

import java.util.stream.Collectors;

/**
 * 源方法调用的方法名，形如 "Repo.load"（不含JDK方法），去重
 */
public class CalleeNamesProcessor extends PreProcessor {
    public CalleeNamesProcessor(ContextInfo contextInfo, PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(contextInfo, psiMethod, testFramework, mockFramework);
    }

    @Override
    protected void parse() {
        // getContainingClass cannot be null here because resolvedCallees drops such methods;
        // parameters are not part of the key, so overloads merge into one entry.
        contextInfo.setCalleeNames(CalleesProcessor.resolvedCallees(psiMethod).stream()
            .map(method -> method.getContainingClass().getName() + "." + method.getName())
            .distinct()
            .collect(Collectors.toList()));
    }
}
