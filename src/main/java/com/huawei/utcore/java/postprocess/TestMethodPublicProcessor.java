/*
 * Makes every test method and JUnit lifecycle method public by collecting makePublic edits and
 * applying them together. Methods whose direct parent is an interface are skipped. This runs only
 * on text that parses.
 */
package com.huawei.utcore.java.postprocess;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 测试方法public处理：测试方法和JUnit生命周期方法（@Before/@After等）改为public，JUnit4要求如此
 */
public class TestMethodPublicProcessor extends PostProcessor {
    /**
     * Compared by simple identifier, so the JUnit 4 names and the JUnit 5 names both match.
     */
    private static final Set<String> LIFECYCLE_ANNOTATIONS = Set.of("Before", "After", "BeforeClass", "AfterClass",
        "BeforeEach", "AfterEach", "BeforeAll", "AfterAll");

    public TestMethodPublicProcessor(PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(psiMethod, testFramework, mockFramework);
    }

    @Override
    protected String process(String code, CompilationUnit unit) {
        List<Integer> lineStarts = lineStarts(code);
        List<Edit> edits = new ArrayList<>();
        for (MethodDeclaration method : unit.findAll(MethodDeclaration.class)) {
            boolean lifecycle = method.getAnnotations().stream()
                .anyMatch(annotation -> LIFECYCLE_ANNOTATIONS.contains(annotation.getName().getIdentifier()));
            if (!isTestMethod(method) && !lifecycle) {
                continue;
            }
            // 接口中的方法默认public，不需要处理
            boolean inInterface = method.getParentNode()
                .filter(parent -> parent instanceof com.github.javaparser.ast.body.ClassOrInterfaceDeclaration)
                .map(parent -> ((com.github.javaparser.ast.body.ClassOrInterfaceDeclaration) parent).isInterface())
                .orElse(false);
            if (inInterface) {
                continue;
            }
            // This is where "public " goes when the method has no modifiers. Type parameters come
            // before the return type, so for a generic method the search goes back to the '<'
            // before the first parameter. Example: "<T> void m()" becomes "public <T> void m()".
            int keyword = method.getTypeParameters().isEmpty()
                ? beginOffset(lineStarts, method.getType())
                : code.lastIndexOf('<', beginOffset(lineStarts, method.getTypeParameters().get(0)));
            makePublic(code, lineStarts, method.getModifiers(), keyword, edits);
        }
        return applyEdits(code, edits);
    }
}
