/*
 * Gives every test method found by isTestMethod a Javadoc unless it already has one. A plain // or
 * block comment before the method is replaced by a Javadoc holding its non-empty lines. With no
 * usable text, one sentence is built from the method name and the source method's Class#method.
 * All edits go through one applyEdits call, and this runs only when the text parses.
 */
package com.huawei.utcore.java.postprocess;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.Comment;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * 测试方法JavaDoc处理：没有JavaDoc的测试方法补上一段，说明所测的源方法和用例场景；
 * 方法前的普通注释（//或块注释）改写为JavaDoc，保留其文字
 */
public class TestMethodJavaDocProcessor extends PostProcessor {
    public TestMethodJavaDocProcessor(PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(psiMethod, testFramework, mockFramework);
    }

    @Override
    protected String process(String code, CompilationUnit unit) {
        // Computed once per file; null when no source method was given, which switches describe to
        // its plain wording.
        String target = sourceReference();
        String lineBreak = lineBreak(code);
        List<Integer> lineStarts = lineStarts(code);
        List<Edit> edits = new ArrayList<>();
        for (MethodDeclaration method : unit.findAll(MethodDeclaration.class)) {
            if (!isTestMethod(method)) {
                continue;
            }
            Optional<Comment> comment = method.getComment();
            if (comment.isPresent() && comment.get().isJavadocComment()) {
                continue;
            }
            List<String> lines = new ArrayList<>();
            if (comment.isPresent()) {
                // getContent excludes the comment delimiters; a leading '*' from block-comment
                // lines is stripped, so only the words are kept.
                for (String line : comment.get().getContent().split("\\r?\\n")) {
                    String text = line.trim();
                    text = text.startsWith("*") ? text.substring(1).trim() : text;
                    if (!text.isEmpty()) {
                        lines.add(text);
                    }
                }
            }
            if (lines.isEmpty()) {
                lines.add(describe(method.getNameAsString(), target));
            }
            int start;
            int end;
            if (comment.isPresent() && comment.get().getBegin().isPresent() && comment.get().getEnd().isPresent()) {
                start = beginOffset(lineStarts, comment.get());
                // JavaParser end positions point at the last character, so one is added to get an
                // exclusive end covering the whole old comment.
                end = offset(lineStarts, comment.get().getEnd().get()) + 1;
            } else {
                // With no comment, this is a pure insertion at the method's begin position.
                start = beginOffset(lineStarts, method);
                end = start;
            }
            if (start < 0) {
                continue;
            }
            // The first Javadoc line reuses the indent already in the text before start; later
            // lines get it prepended explicitly.
            String indent = indentAt(code, start);
            StringBuilder javadoc = new StringBuilder("/**").append(lineBreak);
            lines.forEach(line -> javadoc.append(indent).append(" * ").append(line).append(lineBreak));
            javadoc.append(indent).append(" */");
            if (end == start) {
                javadoc.append(lineBreak).append(indent);
            }
            edits.add(new Edit(start, end, javadoc.toString()));
        }
        return applyEdits(code, edits);
    }

    private String sourceReference() {
        if (psiMethod == null) {
            return null;
        }
        // PSI must be read under read access; a missing containing class gives "#name".
        return ReadAction.compute(() -> {
            PsiClass psiClass = psiMethod.getContainingClass();
            String className = psiClass == null ? "" : psiClass.getName();
            return className + "#" + psiMethod.getName();
        });
    }

    /**
     * 由测试方法名生成说明，例如 testAdd_whenNegative_returnsZero 为 "add when negative returns zero"
     */
    private static String describe(String methodName, String target) {
        // The "test" prefix is dropped only when something follows it, so a method named "test"
        // stays "test". The split only inserts a space between a lowercase letter or digit and an
        // uppercase letter, so "parseURL" becomes "parse url" while "URLParser" becomes
        // "urlparser".
        String name = methodName.startsWith("test") && methodName.length() > 4 ? methodName.substring(4) : methodName;
        String words = name.replaceAll("([a-z0-9])([A-Z])", "$1 $2").replace('_', ' ').replaceAll("\\s+", " ")
            .trim().toLowerCase(Locale.ROOT);
        if (target == null) {
            return "Test case: " + words + ".";
        }
        return "Test for {@link " + target + "}: " + words + ".";
    }
}
