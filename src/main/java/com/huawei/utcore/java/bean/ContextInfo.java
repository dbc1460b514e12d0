/*
 * Carries the per-method facts handed to test generation as one mutable Lombok bean. It holds
 * plain settings, modifier flags, names, and lists about the source class, the method's parameters
 * and return type, its callees, an existing test class and the method's branches. @Data supplies
 * every getter and setter, plus equals, hashCode and toString over all fields.
 */
package com.huawei.utcore.java.bean;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 生成单元测试的上下文：由各PreProcessor从源方法的PSI中填写，经Constant.GSON序列化为下划线命名的键（如 branch_infos）
 */
@Data
public class ContextInfo {
    /**
     * 测试框架，如 JUnit5
     */
    private String testFramework;

    /**
     * mock框架，如 Mockito
     */
    private String mockFramework;

    /**
     * 源方法代码
     */
    private String code;

    private String language;

    private String utScene;

    private boolean useRag;

    private String ide;

    // ---- BooleanProcessor
    private boolean isStatic;

    /**
     * Lombok drops the leading "is" from these boolean accessors, so this field gets isPrivate()
     * and setPrivate(boolean), not isIsPrivate().
     */
    private boolean isPrivate;

    private boolean isVoid;

    private boolean isConstructor;

    private boolean isAbstractClass;

    private boolean isInterface;

    private boolean hasTestFile;

    // ---- NameProcessor
    private String sourceMethodName;

    /**
     * 源文件名，如 Foo.java
     */
    private String cls;

    private String className;

    private String packageName;

    private String testClassName;

    // ---- 源类
    private List<String> sourceClassImports = new ArrayList<>();

    private List<String> fields = new ArrayList<>();

    private List<String> sourceClassConstructors = new ArrayList<>();

    // ---- 源方法参数与返回类型
    private List<String> sourceMethodParameters = new ArrayList<>();

    private List<String> sourceMethodReturnTypeClassConstructors = new ArrayList<>();

    private List<String> sourceMethodReturnTypeClassFields = new ArrayList<>();

    // ---- 被调方法
    private List<String> callees = new ArrayList<>();

    private List<String> calleeNames = new ArrayList<>();

    private List<String> privateCallees = new ArrayList<>();

    private List<String> staticCallees = new ArrayList<>();

    private List<String> otherMethods = new ArrayList<>();

    // ---- 已有测试类
    private List<String> testClassFields = new ArrayList<>();

    private String testClassContext;

    // ---- 分支与简化源码
    private List<BranchInfo> branchInfos = new ArrayList<>();

    private String simpleSourceCode;
}
