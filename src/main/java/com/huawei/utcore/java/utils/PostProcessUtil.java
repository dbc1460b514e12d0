/*
 * Post-processes generated test code and merges it into existing test files. postProcess chains
 * PostProcessor instances built by reflection, each fed the previous result. reformat commits the
 * document and adjusts only whitespace inside a write command. mergeTestFile copies imports,
 * fields, methods, inner classes and finally class annotations from a generated file into the
 * target, skipping whatever the target already has. Because the merge changes PSI directly, it
 * needs IntelliJ write access.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.postprocess.PostProcessor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.codeStyle.CodeStyleManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * PostProcessor工具类：测试代码的后处理、格式化和合并
 */
public class PostProcessUtil {
    /**
     * 依次用后处理器处理测试代码；某个处理器失败时记录日志，沿用它之前的结果继续
     *
     * @param code 测试代码
     * @param psiMethod 源方法
     * @param testFrameworkEnum 测试框架
     * @param mockFrameworkEnum mock框架
     * @param processors 后处理器，按顺序执行
     * @return 处理后的代码
     */
    public static String postProcess(String code, PsiMethod psiMethod, TestFrameworkEnum testFrameworkEnum,
        MockFrameworkEnum mockFrameworkEnum, List<Class<? extends PostProcessor>> processors) {
        String result = code;
        if (code == null) {
            return null;
        }
        for (Class<? extends PostProcessor> processorClass : processors) {
            try {
                // Each processor class needs a public constructor matching
                // PostProcessor.CONSTRUCTOR_CLASSES, called with the method and both frameworks. A
                // missing constructor, a thrown exception or a null result leaves the last good
                // text in place, and the chain continues with the next processor.
                PostProcessor processor = processorClass.getConstructor(PostProcessor.CONSTRUCTOR_CLASSES)
                    .newInstance(psiMethod, testFrameworkEnum, mockFrameworkEnum);
                String processed = processor.process(result);
                if (processed != null) {
                    result = processed;
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                LogUtil.error("postProcess " + processorClass.getSimpleName() + " fail", e);
            }
        }
        return result;
    }

    /**
     * 格式化文件（只调整空白），在写命令中执行
     *
     * @param psiFile 文件
     */
    public static void reformat(PsiFile psiFile) {
        if (psiFile == null) {
            return;
        }
        Project project = psiFile.getProject();
        WriteCommandAction.runWriteCommandAction(project, () -> {
            PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
            com.intellij.openapi.editor.Document document = documentManager.getDocument(psiFile);
            if (document != null) {
                // Committing first brings the PSI tree in line with pending document edits so the
                // reformat sees current text. The true flag limits changes to whitespace.
                documentManager.commitDocument(document);
            }
            CodeStyleManager.getInstance(project).reformat(psiFile, true);
        });
    }

    /**
     * 把生成的测试类合并进已有测试文件（就地修改target）：补上没有的import、字段、方法和内部类，已有的保持不变
     *
     * @param target 已有测试文件
     * @param generated 新生成的测试文件
     */
    public static void mergeTestFile(PsiJavaFile target, PsiJavaFile generated) {
        mergeImports(target, generated);
        PsiClass targetClass = PsiClassUtil.getMainClass(target).orElse(null);
        PsiClass generatedClass = PsiClassUtil.getMainClass(generated).orElse(null);
        // Without a target main class the generated class is copied in whole. Without a generated
        // main class only the imports get merged.
        if (targetClass == null || generatedClass == null) {
            if (targetClass == null && generatedClass != null) {
                target.add(generatedClass.copy());
            }
            return;
        }
        // Fields match by name alone, so a generated field with an existing name but another type
        // is dropped.
        Set<String> fieldNames = Arrays.stream(targetClass.getFields())
            .map(PsiField::getName)
            .collect(Collectors.toSet());
        PsiField[] targetFields = targetClass.getFields();
        // Example: with target fields a, b and generated b, c, d, c goes after b and d after c,
        // giving a, b, c, d. add and addAfter return the inserted copy, which becomes the next
        // anchor.
        PsiElement fieldAnchor = targetFields.length > 0 ? targetFields[targetFields.length - 1] : null;
        for (PsiField field : generatedClass.getFields()) {
            if (fieldNames.add(field.getName())) {
                // 新字段依次放在已有字段之后，没有字段时放在类末尾
                fieldAnchor = fieldAnchor == null ? targetClass.add(field.copy())
                    : targetClass.addAfter(field.copy(), fieldAnchor);
            }
        }
        // Methods match by name plus parameter types, so new overloads are added but a generated
        // method with an existing signature never replaces the target's.
        Set<String> methodKeys = Arrays.stream(targetClass.getMethods())
            .map(PostProcessUtil::methodKey)
            .collect(Collectors.toCollection(HashSet::new));
        for (PsiMethod method : generatedClass.getMethods()) {
            if (methodKeys.add(methodKey(method))) {
                targetClass.add(method.copy());
            }
        }
        // Inner classes match by simple name and are appended at the end of the target class.
        Set<String> innerNames = Arrays.stream(targetClass.getInnerClasses())
            .map(PsiClass::getName)
            .collect(Collectors.toSet());
        for (PsiClass inner : generatedClass.getInnerClasses()) {
            if (innerNames.add(inner.getName())) {
                targetClass.add(inner.copy());
            }
        }
        // 类注解插在类声明之前，会移动类的起始位置，所以放在最后
        mergeClassAnnotations(targetClass, generatedClass);
    }

    /**
     * 补上已有测试类没有的类注解（如 @ExtendWith(MockitoExtension.class)，生成代码中的@Mock字段依赖它）
     */
    private static void mergeClassAnnotations(PsiClass targetClass, PsiClass generatedClass) {
        PsiModifierList targetModifiers = targetClass.getModifierList();
        PsiModifierList generatedModifiers = generatedClass.getModifierList();
        if (targetModifiers == null || generatedModifiers == null) {
            return;
        }
        Set<String> existing = Arrays.stream(targetModifiers.getAnnotations())
            .map(PostProcessUtil::annotationName)
            .collect(Collectors.toCollection(HashSet::new));
        for (PsiAnnotation annotation : generatedModifiers.getAnnotations()) {
            // Each new annotation goes before the current first child, which is read again every
            // time. Several new annotations therefore end up in reverse of their generated order.
            PsiElement first = targetModifiers.getFirstChild();
            if (first != null && existing.add(annotationName(annotation))) {
                targetModifiers.addBefore(annotation.copy(), first);
            }
        }
    }

    private static String annotationName(PsiAnnotation annotation) {
        // Reduces an annotation to its simple name, e.g.
        // @org.junit.jupiter.api.extension.ExtendWith(MockitoExtension.class) becomes ExtendWith.
        // Qualified and unqualified forms match, and arguments are ignored.
        String text = annotation.getText().trim();
        int paren = text.indexOf('(');
        text = paren < 0 ? text : text.substring(0, paren).trim();
        return text.substring(text.lastIndexOf('.') + 1).replace("@", "");
    }

    private static void mergeImports(PsiJavaFile target, PsiJavaFile generated) {
        PsiImportList targetImports = target.getImportList();
        PsiImportList generatedImports = generated.getImportList();
        if (targetImports == null || generatedImports == null) {
            return;
        }
        Set<String> existing = Arrays.stream(targetImports.getAllImportStatements())
            .map(PostProcessUtil::importKey)
            .collect(Collectors.toCollection(HashSet::new));
        PsiImportStatementBase[] current = targetImports.getAllImportStatements();
        // New imports go after the last existing one, each becoming the next anchor, or are added
        // to an empty list when the target has none.
        PsiElement anchor = current.length > 0 ? current[current.length - 1] : null;
        for (PsiImportStatementBase statement : generatedImports.getAllImportStatements()) {
            if (existing.add(importKey(statement))) {
                // 新import依次放在已有import之后，保持生成代码中的顺序
                anchor = anchor == null ? targetImports.add(statement.copy())
                    : targetImports.addAfter(statement.copy(), anchor);
            }
        }
    }

    private static String importKey(PsiImportStatementBase statement) {
        // Whitespace runs collapse to one space, so import  static org.junit.Assert.*; and import
        // static org.junit.Assert.*; give the same key.
        return statement.getText().replaceAll("\\s+", " ").trim();
    }

    /**
     * 方法名加参数类型，用于判断两个类中是否是同一方法
     */
    private static String methodKey(PsiMethod method) {
        // Example: void run(String s, int n) gives run(String,int). Presentable text drops package
        // names, so types with equal simple names from different packages give the same key.
        return method.getName() + Arrays.stream(method.getParameterList().getParameters())
            .map(PsiParameter::getType)
            .map(type -> type == null ? "?" : type.getPresentableText())
            .collect(Collectors.joining(",", "(", ")"));
    }
}
