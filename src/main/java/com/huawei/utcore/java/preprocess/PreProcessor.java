/*
 * Base class of the Java preprocessors: each subclass overrides parse to read one slice of the
 * source method's PSI and write it into the ContextInfo they all share. It holds the four
 * constructor arguments in final fields. Its helpers sourceClass, sourceFile and returnTypeClass
 * return null when no class, Java file or non-JDK return class exists, so subclasses check for
 * null before use. A subclass must keep a public constructor whose parameters match
 * CONSTRUCTOR_CLASSES.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.preprocess.BasePreProcessor;
import com.huawei.utcore.java.bean.ContextInfo;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;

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

    /**
     * The target of every setter call. A processor that returns early leaves its entries as they
     * already were.
     */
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
        // Primitive types, void, array types and a constructor's null return type are not
        // PsiClassType, so they stop here.
        if (!(returnType instanceof PsiClassType)) {
            return null;
        }
        // resolve returns null when the class cannot be found. A generic return such as
        // List<Order> resolves to List itself, not to Order, and the JDK filter then drops it.
        PsiClass psiClass = ((PsiClassType) returnType).resolve();
        if (psiClass == null || com.huawei.utcore.java.utils.PsiClassUtil.isJdkClass(psiClass)) {
            return null;
        }
        return psiClass;
    }
}
