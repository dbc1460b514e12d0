package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.intellij.psi.PsiMethod;

import java.util.stream.Collectors;

/**
 * 源方法调用的私有方法名（parameters.private_callees）
 */
public class PrivateCalleesProcessor extends PreProcessor {
    public PrivateCalleesProcessor(ContextInfo contextInfo, PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(contextInfo, psiMethod, testFramework, mockFramework);
    }

    @Override
    protected void parse() {
        // 每个调用处一项（不去重），只取方法名
        contextInfo.setPrivateCallees(resolvedMethodCalls().stream()
            .filter(method -> method.hasModifierProperty("private"))
            .map(PsiMethod::getName)
            .collect(Collectors.toList()));
    }
}
