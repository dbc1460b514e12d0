/*
 * Records the field declarations of the non-JDK class that the source method returns, found
 * through returnTypeClass and formatted by PreProcessUtil.getFieldDeclaration.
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
 * 源方法返回类型（项目中的类，不含基本类型和JDK类）的字段声明
 */
public class SourceMethodReturnTypeClassFieldsProcessor extends PreProcessor {
    public SourceMethodReturnTypeClassFieldsProcessor(ContextInfo contextInfo, PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(contextInfo, psiMethod, testFramework, mockFramework);
    }

    @Override
    protected void parse() {
        PsiClass returnClass = returnTypeClass();
        // A primitive, void, array, JDK or unresolved return type leaves the entry unset.
        if (returnClass == null) {
            return;
        }
        // Only fields declared in the returned class itself are listed; for a generic return such
        // as Page<Item>, these are Page's fields, not Item's.
        contextInfo.setSourceMethodReturnTypeClassFields(Arrays.stream(returnClass.getFields())
            .map(PreProcessUtil::getFieldDeclaration)
            .collect(Collectors.toList()));
    }
}
