package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.preprocess.BasePreProcessor;
import com.huawei.utcore.java.bean.ContextInfo;
import com.intellij.psi.PsiCall;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Java预处理器基类：每个子类从源方法的PSI中收集一部分上下文，写入共享的ContextInfo。
 * 由PreProcessUtil按注册顺序反射创建（构造参数见CONSTRUCTOR_CLASSES），再调用readActionParse()执行parse()。
 */
public abstract class PreProcessor extends BasePreProcessor {
    /**
     * 子类public构造函数的参数类型，顺序与PreProcessUtil传入的参数一致
     */
    public static final Class<?>[] CONSTRUCTOR_CLASSES = {ContextInfo.class, PsiMethod.class,
        TestFrameworkEnum.class, MockFrameworkEnum.class};

    protected final ContextInfo contextInfo;

    protected final PsiMethod psiMethod;

    protected final TestFrameworkEnum testFramework;

    protected final MockFrameworkEnum mockFramework;

    protected PreProcessor(ContextInfo contextInfo, PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        this.contextInfo = contextInfo;
        this.psiMethod = psiMethod;
        this.testFramework = testFramework;
        this.mockFramework = mockFramework;
    }

    /**
     * 源方法所在类
     *
     * @return 类，可能为null
     */
    protected PsiClass sourceClass() {
        return psiMethod.getContainingClass();
    }

    /**
     * 源方法所在Java文件
     *
     * @return 文件，非Java文件时为null
     */
    protected PsiJavaFile sourceFile() {
        PsiFile file = psiMethod.getContainingFile();
        return file instanceof PsiJavaFile ? (PsiJavaFile) file : null;
    }

    /**
     * 源方法返回类型对应的项目类（基本类型、void、JDK类和无法解析的类型为null）
     *
     * @return 返回类型的类
     */
    protected PsiClass returnTypeClass() {
        PsiType returnType = psiMethod.getReturnType();
        if (!(returnType instanceof PsiClassType)) {
            return null;
        }
        PsiClass psiClass = ((PsiClassType) returnType).resolve();
        if (psiClass == null || com.huawei.utcore.java.utils.PsiClassUtil.isJDKMethod(psiClass)) {
            return null;
        }
        return psiClass;
    }

    /**
     * 方法签名（与PreProcessUtil.getMethodSignature相同的规则）：有方法体时取方法体前的文字加";"，
     * 普通类中无方法体的方法为 "public 名字(参数);"，否则为去掉前导注释的全文
     *
     * @param method 方法
     * @return 签名
     */
    protected static String methodSignature(PsiMethod method) {
        String text = method.getText();
        if (text == null) {
            return "";
        }
        PsiCodeBlock body = method.getBody();
        PsiClass psiClass = method.getContainingClass();
        if (body != null) {
            int index = text.indexOf(body.getText());
            if (index < 0) {
                return "";
            }
            text = text.substring(0, index).trim() + ";";
        } else if (psiClass != null && !psiClass.isInterface() && !method.hasModifierProperty("abstract")
            && !method.hasModifierProperty("default")) {
            return "public " + method.getName() + method.getParameterList().getText() + ";";
        }
        return stripLeadingComments(method, text);
    }

    /**
     * 字段声明，去掉前导注释
     *
     * @param field 字段
     * @return 声明
     */
    protected static String fieldDeclaration(PsiField field) {
        return stripLeadingComments(field, field.getText());
    }

    private static String stripLeadingComments(PsiElement element, String text) {
        PsiElement child = element.getFirstChild();
        while (child instanceof PsiComment) {
            String commentText = child.getText();
            text = text.substring(text.indexOf(commentText) + commentText.length()).trim();
            child = child.getNextSibling();
            while (child instanceof PsiWhiteSpace) {
                child = child.getNextSibling();
            }
        }
        return text;
    }

    /**
     * 源方法中的方法调用（不含new表达式）解析到的方法，按出现顺序，不去重
     *
     * @return 被调方法
     */
    protected List<PsiMethod> resolvedMethodCalls() {
        return PsiTreeUtil.findChildrenOfType(psiMethod, PsiMethodCallExpression.class)
            .stream()
            .map(PsiCall::resolveMethod)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }
}
