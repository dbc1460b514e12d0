/*
 * Rewrites List.of, Set.of and argument-less Map.of calls into Java 8 equivalents when the source
 * module's Java level is below 9. That level is read from the nearest pom.xml above the source
 * file. Rewriting happens in passes: each pass reparses the text, replaces only candidate calls
 * that contain no other candidate in their arguments, then adds the needed imports. Passes repeat
 * until one makes no change, up to ten. Text that fails to parse makes a pass return it unchanged,
 * which ends the loop.
 */
package com.huawei.utcore.java.postprocess;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * List.of处理：List.of/Set.of/Map.of是Java 9的API，源代码为Java 8及以下（或未声明版本）时，
 * 改写为 Arrays.asList、new HashSet&lt;&gt;(Arrays.asList(..))、Collections.emptyXxx，并补import
 */
public class TestMethodListOfProcessor extends PostProcessor {
    /**
     * Finds release, source, maven.compiler.release or maven.compiler.source, with an optional
     * "1." prefix: "<source>1.8</source>" gives 8 and "<maven.compiler.release>11</" gives 11. The
     * first such element in the file wins, wherever it sits.
     */
    private static final Pattern LEVEL = Pattern.compile(
        "<(?:maven\\.compiler\\.)?(?:release|source)>\\s*(?:1\\.)?(\\d+)\\s*</");

    public TestMethodListOfProcessor(PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(psiMethod, testFramework, mockFramework);
    }

    @Override
    public String process(String code) {
        // The cheap text check runs first, so the pom is read only when a ".of(" call is present.
        if (!code.contains(".of(") || javaLevel() >= 9) {
            return code;
        }
        // 每轮只改最内层的调用，嵌套的 List.of(List.of(..)) 逐轮改写
        String result = code;
        // Each pass handles one nesting level. Example: List.of(Set.of(1)) first becomes
        // List.of(new HashSet<>(Arrays.asList(1))), then Arrays.asList(new
        // HashSet<>(Arrays.asList(1))). Nesting deeper than ten levels is left partly rewritten.
        for (int pass = 0; pass < 10; pass++) {
            String next = replaceInnermost(result);
            if (next.equals(result)) {
                break;
            }
            result = next;
        }
        return result;
    }

    private static boolean isCandidate(MethodCallExpr call) {
        if (!"of".equals(call.getNameAsString()) || call.getScope().isEmpty()) {
            return false;
        }
        String owner = call.getScope().get().toString().replace("java.util.", "");
        // && binds before ||, so List and Set qualify with any arguments but Map only with none; a
        // "java.util." prefix is ignored.
        return "List".equals(owner) || "Set".equals(owner) || "Map".equals(owner) && call.getArguments().isEmpty();
    }

    private String replaceInnermost(String code) {
        Optional<CompilationUnit> unit = parse(code);
        if (unit.isEmpty()) {
            return code;
        }
        List<Integer> lineStarts = lineStarts(code);
        List<Edit> edits = new ArrayList<>();
        Set<String> imports = new LinkedHashSet<>();
        for (MethodCallExpr call : unit.get().findAll(MethodCallExpr.class)) {
            // An outer call holding a candidate is skipped in this pass, because rewriting both
            // would produce overlapping edits and the outer replacement would copy stale inner
            // text.
            if (!isCandidate(call) || call.getArguments().stream()
                .anyMatch(argument -> argument.findFirst(MethodCallExpr.class, TestMethodListOfProcessor::isCandidate)
                    .isPresent())) {
                continue;
            }
            String owner = call.getScope().get().toString();
            owner = owner.startsWith("java.util.") ? owner.substring("java.util.".length()) : owner;
            // Argument source text is copied as written, keeping its formatting and comments.
            String arguments = call.getArguments().stream()
                .map(argument -> text(code, lineStarts, argument))
                .collect(Collectors.joining(", "));
            String replacement;
            if ("List".equals(owner)) {
                replacement = call.getArguments().isEmpty() ? "Collections.emptyList()" : "Arrays.asList(" + arguments
                    + ")";
            } else if ("Set".equals(owner)) {
                replacement = call.getArguments().isEmpty() ? "Collections.emptySet()"
                    : "new HashSet<>(Arrays.asList(" + arguments + "))";
                // HashSet is imported for any Set.of call, including the empty case.
                imports.add("java.util.HashSet");
            } else if ("Map".equals(owner) && call.getArguments().isEmpty()) {
                replacement = "Collections.emptyMap()";
            } else {
                continue;
            }
            // Replacements using Arrays need that import; the Collections.emptyXxx forms need
            // Collections.
            imports.add(replacement.contains("Arrays.") ? "java.util.Arrays" : "java.util.Collections");
            int start = beginOffset(lineStarts, call);
            int end = call.getEnd().map(position -> offset(lineStarts, position) + 1).orElse(-1);
            if (start >= 0 && end > start) {
                edits.add(new Edit(start, end, replacement));
            }
        }
        String result = applyEdits(code, edits);
        for (String qualifiedName : imports) {
            // Imports are added after the edits are applied, since addImport shifts the text; each
            // one is skipped if the file already imports it.
            result = addImport(result, qualifiedName, false);
        }
        return result;
    }

    /**
     * Returns the exact source slice, with the end made exclusive by adding one; the printed form
     * is used only when positions are missing.
     */
    private static String text(String code, List<Integer> lineStarts, Expression expression) {
        if (expression.getBegin().isEmpty() || expression.getEnd().isEmpty()) {
            return expression.toString();
        }
        return code.substring(offset(lineStarts, expression.getBegin().get()),
            offset(lineStarts, expression.getEnd().get()) + 1);
    }

    /**
     * 源文件所在Maven模块声明的Java版本（pom.xml的release/source），找不到时按8处理
     */
    private int javaLevel() {
        // The file path is read under read access; no PSI method, file or virtual file means level
        // 8.
        String path = psiMethod == null ? null : ReadAction.compute(() -> {
            PsiFile file = psiMethod.getContainingFile();
            VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
            return virtualFile == null ? null : virtualFile.getPath();
        });
        if (path == null) {
            return 8;
        }
        // Walks upward from the source file's directory. The first directory that holds a pom.xml
        // decides: its declared level, or 8 when it declares none or cannot be read. Poms higher
        // up are not consulted after that.
        for (Path dir = Paths.get(path).getParent(); dir != null; dir = dir.getParent()) {
            Path pom = dir.resolve("pom.xml");
            if (Files.isRegularFile(pom)) {
                try {
                    Matcher matcher = LEVEL.matcher(Files.readString(pom, StandardCharsets.UTF_8));
                    if (matcher.find()) {
                        return Integer.parseInt(matcher.group(1));
                    }
                } catch (IOException | NumberFormatException e) {
                    return 8;
                }
                return 8;
            }
        }
        return 8;
    }
}
