/*
 * Stores, in ContextInfo's private callees entry, the private methods the source method calls, as
 * computed by PreProcessUtil.parsePrivateCallees; this processor does no resolution or filtering
 * of its own.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.psi.PsiMethod;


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
        contextInfo.setPrivateCallees(PreProcessUtil.parsePrivateCallees(psiMethod));
    }
}
