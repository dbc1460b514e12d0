/*
 * Asks PSI for the names of methods that the source method calls and whose return type text
 * contains '?'. In the test, it then rewrites when(x.m(args)).thenReturn(v...) into
 * doReturn(v...).when(x).m(args) when m is one of those names. Argument text is copied from the
 * source as written. Matching is by name only, so every overload with that name is treated alike.
 * A static doReturn import is added when any rewritten when was called without a qualifier.
 */
package com.huawei.utcore.java.postprocess;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * thenReturn泛型处理：被测方法调用的方法返回通配符泛型（如 List&lt;? extends Foo&gt;、Class&lt;?&gt;）时，
 * {@code when(mock.m(args)).thenReturn(v)} 无法通过编译，改写为 {@code doReturn(v).when(mock).m(args)}
 */
public class TestMethodThenReturnGenericProcessor extends PostProcessor {
    public TestMethodThenReturnGenericProcessor(PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(psiMethod, testFramework, mockFramework);
    }

    @Override
    public String process(String code) {
        // Cheap checks come first, so PSI resolution and parsing run only when a rewrite is
        // possible.
        if (mockFramework == MockFrameworkEnum.JMOCKIT || !code.contains("thenReturn")) {
            return code;
        }
        Set<String> wildcardMethods = wildcardCallees();
        if (wildcardMethods.isEmpty()) {
            return code;
        }
        Optional<CompilationUnit> unit = parse(code);
        if (unit.isEmpty()) {
            return code;
        }
        List<Integer> lineStarts = lineStarts(code);
        List<Edit> edits = new ArrayList<>();
        boolean staticWhen = false;
        for (MethodCallExpr thenReturn : unit.get().findAll(MethodCallExpr.class)) {
            if (!"thenReturn".equals(thenReturn.getNameAsString()) || thenReturn.getArguments().isEmpty()) {
                continue;
            }
            Optional<Expression> scope = thenReturn.getScope();
            if (scope.isEmpty() || !scope.get().isMethodCallExpr()) {
                continue;
            }
            // The scope of thenReturn must be a when(...) call with exactly one argument, and that
            // argument must itself be a method call.
            MethodCallExpr when = scope.get().asMethodCallExpr();
            if (!"when".equals(when.getNameAsString()) || when.getArguments().size() != 1
                || !when.getArgument(0).isMethodCallExpr()) {
                continue;
            }
            MethodCallExpr stubbed = when.getArgument(0).asMethodCallExpr();
            // The stubbed call needs an explicit receiver, since that expression becomes the
            // argument of .when(...).
            if (!wildcardMethods.contains(stubbed.getNameAsString()) || stubbed.getScope().isEmpty()) {
                continue;
            }
            // A qualified call such as Mockito.when(...) passes the same prefix to doReturn; an
            // unqualified when records that a static import is needed.
            String qualifier = when.getScope().map(expression -> text(code, lineStarts, expression) + ".").orElse("");
            staticWhen |= qualifier.isEmpty();
            String values = thenReturn.getArguments().stream()
                .map(argument -> text(code, lineStarts, argument))
                .collect(Collectors.joining(", "));
            String arguments = stubbed.getArguments().stream()
                .map(argument -> text(code, lineStarts, argument))
                .collect(Collectors.joining(", "));
            // Example: when(repo.find(id)).thenReturn(list) becomes
            // doReturn(list).when(repo).find(id). The edit spans the whole thenReturn expression,
            // whose range includes its when(...) scope.
            String replacement = qualifier + "doReturn(" + values + ").when(" + text(code, lineStarts,
                stubbed.getScope().get()) + ")." + stubbed.getNameAsString() + "(" + arguments + ")";
            int start = beginOffset(lineStarts, thenReturn);
            int end = thenReturn.getEnd().map(position -> offset(lineStarts, position) + 1).orElse(-1);
            if (start >= 0 && end > start) {
                edits.add(new Edit(start, end, replacement));
            }
        }
        // Without rewrites the original text comes back with no import added.
        if (edits.isEmpty()) {
            return code;
        }
        String result = applyEdits(code, edits);
        if (staticWhen) {
            // PowerMockito is used only when the mock framework is PowerMock and the text already
            // calls PowerMockito.when; otherwise Mockito is used.
            String owner = mockFramework == MockFrameworkEnum.POWERMOCK && code.contains("PowerMockito.when")
                ? "org.powermock.api.mockito.PowerMockito" : "org.mockito.Mockito";
            result = addImport(result, owner + ".doReturn", true);
        }
        return result;
    }

    private static String text(String code, List<Integer> lineStarts, Node node) {
        if (node.getBegin().isEmpty() || node.getEnd().isEmpty()) {
            return node.toString();
        }
        if (node instanceof NameExpr) {
            return ((NameExpr) node).getNameAsString();
        }
        // The slice includes the node's last character, so one is added to the end offset.
        return code.substring(offset(lineStarts, node.getBegin().get()), offset(lineStarts, node.getEnd().get()) + 1);
    }

    /**
     * 源方法调用的、返回类型含通配符的方法名
     */
    private Set<String> wildcardCallees() {
        if (psiMethod == null) {
            return new HashSet<>();
        }
        // Calls that do not resolve give null and are dropped; "?" anywhere in the presentable
        // type, such as Map<String, ?>, counts as a wildcard.
        return ReadAction.compute(() -> PsiTreeUtil.findChildrenOfType(psiMethod, PsiMethodCallExpression.class)
            .stream()
            .map(PsiMethodCallExpression::resolveMethod)
            .filter(Objects::nonNull)
            .filter(method -> {
                PsiType returnType = method.getReturnType();
                return returnType != null && returnType.getPresentableText().contains("?");
            })
            .map(PsiMethod::getName)
            .collect(Collectors.toSet()));
    }
}
