/*
 * Stores each parameter of the source method as "type name" in ContextInfo, in declaration order.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.intellij.psi.PsiMethod;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * 源方法的参数，形如 "List<String> names"
 */
public class SourceMethodParametersProcessor extends PreProcessor {
    public SourceMethodParametersProcessor(ContextInfo contextInfo, PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(contextInfo, psiMethod, testFramework, mockFramework);
    }

    @Override
    protected void parse() {
        // Presentable text drops package qualifiers, so java.util.List<java.lang.String> items
        // becomes "List<String> items"; a missing type leaves only the name.
        contextInfo.setSourceMethodParameters(Arrays.stream(psiMethod.getParameterList().getParameters())
            .map(parameter -> (parameter.getType() == null ? "" : parameter.getType().getPresentableText() + " ")
                + parameter.getName())
            .collect(Collectors.toList()));
    }
}
