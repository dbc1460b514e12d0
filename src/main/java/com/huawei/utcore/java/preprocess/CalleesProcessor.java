/*
 * Resolves the calls and new expressions in the source method to their target methods and stores
 * each as "ClassName: signature" in ContextInfo, deduplicated in order of first call.
 * resolvedCallees is the shared resolution step that CalleeNamesProcessor also calls.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.intellij.psi.PsiCall;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 源方法调用的方法（不含JDK方法和自身），每个一项，形如 "Repo: List<Item> load(String id);"，按首次调用顺序去重
 */
public class CalleesProcessor extends PreProcessor {
    public CalleesProcessor(ContextInfo contextInfo, PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(contextInfo, psiMethod, testFramework, mockFramework);
    }

    @Override
    protected void parse() {
        // Repeated calls to one method produce equal strings, and distinct keeps only the first,
        // so the order follows the first call site.
        contextInfo.setCallees(resolvedCallees(psiMethod).stream()
            .map(method -> method.getContainingClass().getName() + ": " + PreProcessUtil.getMethodSignature(method))
            .distinct()
            .collect(Collectors.toList()));
    }

    /**
     * 源方法中的调用和new表达式解析到的方法，不含无法解析的、JDK的和源方法自身
     *
     * @param psiMethod 源方法
     * @return 被调方法，按出现顺序
     */
    static List<PsiMethod> resolvedCallees(PsiMethod psiMethod) {
        // PsiCallExpression covers both method calls and new expressions. Unresolvable calls give
        // null and are dropped, and the equals check removes recursive calls. Duplicates are kept,
        // so each caller chooses its own deduplication key.
        return PsiTreeUtil.findChildrenOfType(psiMethod, PsiCallExpression.class)
            .stream()
            .map(PsiCall::resolveMethod)
            .filter(Objects::nonNull)
            .filter(method -> method.getContainingClass() != null)
            .filter(method -> !PsiClassUtil.isJdkClass(method.getContainingClass()))
            .filter(method -> !method.equals(psiMethod))
            .collect(Collectors.toList());
    }
}
