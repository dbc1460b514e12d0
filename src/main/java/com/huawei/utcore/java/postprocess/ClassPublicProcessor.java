/*
 * Makes the generated test class public when the parsed file has no public top-level type. It
 * picks the first non-interface class whose name ends with "Test", otherwise the first
 * non-interface class. It then finds the offset of that class's "class" keyword in a copy of the
 * source with comments and literals blanked. That offset and the class's modifiers go to
 * makePublic, and the collected edits are applied to the original code. Files that already have a
 * public top-level type, or have no class, come back unchanged.
 */
package com.huawei.utcore.java.postprocess;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * 测试类public处理：文件中没有public顶层类时，把测试类（名字以Test结尾的顶层类，否则第一个顶层类）改为public
 */
public class ClassPublicProcessor extends PostProcessor {
    public ClassPublicProcessor(PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(psiMethod, testFramework, mockFramework);
    }

    @Override
    protected String process(String code, CompilationUnit unit) {
        List<TypeDeclaration<?>> types = unit.getTypes();
        // Any public top-level type, including an interface or enum, stops processing.
        if (types.isEmpty() || types.stream().anyMatch(type -> type.hasModifier(Modifier.Keyword.PUBLIC))) {
            return code;
        }
        // With types Helper and FooTest, FooTest is chosen; with Helper and Util, Helper is
        // chosen. Enums, records and interfaces are never picked.
        ClassOrInterfaceDeclaration testClass = types.stream()
            .filter(type -> type instanceof ClassOrInterfaceDeclaration)
            .map(type -> (ClassOrInterfaceDeclaration) type)
            .filter(type -> !type.isInterface())
            .filter(type -> type.getNameAsString().endsWith("Test"))
            .findFirst()
            .orElseGet(() -> types.stream()
                .filter(type -> type instanceof ClassOrInterfaceDeclaration)
                .map(type -> (ClassOrInterfaceDeclaration) type)
                .filter(type -> !type.isInterface())
                .findFirst()
                .orElse(null));
        if (testClass == null) {
            return code;
        }
        List<Integer> lineStarts = lineStarts(code);
        // The keyword search runs on the blanked copy, so "class" inside a comment or string does
        // not match. The found index is then used against the original code.
        String blanked = blankCommentsAndLiterals(code);
        // For an annotated class the search starts just past the furthest annotation end, so
        // annotation text is skipped. Annotations without a position count as 0.
        int searchFrom = testClass.getAnnotations().isEmpty() ? beginOffset(lineStarts, testClass)
            : testClass.getAnnotations().stream()
                .mapToInt(annotation -> annotation.getEnd().map(end -> offset(lineStarts, end) + 1).orElse(0))
                .max()
                .orElse(0);
        // Yields -1 when no whole-word "class" follows the start, and that value is passed on
        // unchanged.
        int keyword = indexOfWord(blanked, "class", Math.max(0, searchFrom));
        List<Edit> edits = new ArrayList<>();
        makePublic(code, lineStarts, testClass.getModifiers(), keyword, edits);
        return applyEdits(code, edits);
    }

    /**
     * Accepts a match only when neither neighbour is a Java identifier character. For example,
     * "subclass" and "classic" are skipped, and scanning resumes one character after each rejected
     * hit.
     */
    private static int indexOfWord(String text, String word, int from) {
        int index = text.indexOf(word, from);
        while (index >= 0) {
            boolean startOk = index == 0 || !Character.isJavaIdentifierPart(text.charAt(index - 1));
            int end = index + word.length();
            boolean endOk = end >= text.length() || !Character.isJavaIdentifierPart(text.charAt(end));
            if (startOk && endOk) {
                return index;
            }
            index = text.indexOf(word, index + 1);
        }
        return -1;
    }
}
