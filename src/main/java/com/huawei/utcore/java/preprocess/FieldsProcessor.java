/*
 * Writes the field declarations of the source method's enclosing class into ContextInfo, one
 * string per field, each formatted by PreProcessUtil.getFieldDeclaration.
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
 * 源类的字段声明（去掉前导注释）
 */
public class FieldsProcessor extends PreProcessor {
    public FieldsProcessor(ContextInfo contextInfo, PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(contextInfo, psiMethod, testFramework, mockFramework);
    }

    @Override
    protected void parse() {
        PsiClass psiClass = sourceClass();
        // With no enclosing class, the fields entry is left untouched rather than set to an empty
        // list.
        if (psiClass == null) {
            return;
        }
        // getFields lists only the fields declared directly in this class; inherited fields are
        // not included.
        contextInfo.setFields(Arrays.stream(psiClass.getFields())
            .map(PreProcessUtil::getFieldDeclaration)
            .collect(Collectors.toList()));
    }
}
