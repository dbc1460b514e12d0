/*
 * Stores the full text of the existing test file for the source method's class, found through
 * TestClassFieldsProcessor.testFile. When that returns an empty Optional, the test class context
 * entry keeps its previous value.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.intellij.psi.PsiMethod;

/**
 * 已有测试文件的全文（test_class_context，测试文件不存在时不填）
 */
public class TestClassContextProcessor extends PreProcessor {
    public TestClassContextProcessor(ContextInfo contextInfo, PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(contextInfo, psiMethod, testFramework, mockFramework);
    }

    @Override
    protected void parse() {
        TestClassFieldsProcessor.testFile(psiMethod).ifPresent(file -> contextInfo.setTestClassContext(file.getText()));
    }
}
