/*
 * Stores, in ContextInfo, the static methods the source method calls, exactly as built by
 * PreProcessUtil.parseStaticCallees; this processor adds no filtering or deduplication of its own.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.psi.PsiMethod;


/**
 * 源方法调用的非JDK静态方法，形如 "Util.twice"（parameters.static_callees）
 */
public class StaticCalleesProcessor extends PreProcessor {
    public StaticCalleesProcessor(ContextInfo contextInfo, PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(contextInfo, psiMethod, testFramework, mockFramework);
    }

    @Override
    protected void parse() {
        // 每个调用处一项（不去重），形如 "类名.方法名"
        contextInfo.setStaticCallees(PreProcessUtil.parseStaticCallees(psiMethod));
    }
}
