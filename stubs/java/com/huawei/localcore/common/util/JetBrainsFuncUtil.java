// Stand-in for the maker's local code analysis (JetBrainsFuncUtil): over the PSI stand-in it finds a
// method's callee chain (the project methods it calls, transitively, to depth 4) and the test methods in
// the test source roots that call it. The method is given by its file and its signature
// "pkg.Class#name(type, ...)".
package com.huawei.localcore.common.util;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class JetBrainsFuncUtil {
    private static final int MAX_DEPTH = 4;

    private static volatile boolean signatureIncludesLocalInfo;

    /** Whether the returned signatures carry the file (relative to the project) and line. */
    public static void setSignatureIncludesLocalInfo(boolean includesLocalInfo) {
        signatureIncludesLocalInfo = includesLocalInfo;
    }

    /**
     * The project methods the method calls, directly and through them, to depth 4; one line per method,
     * indented by depth, each method once.
     */
    public static List<String> resolveCalleeCallChain(Project project, String methodSignature, String filePath) {
        PsiMethod method = findMethod(project, methodSignature, filePath);
        List<String> chain = new ArrayList<>();
        if (method != null) {
            Set<PsiMethod> visited = new LinkedHashSet<>();
            visited.add(method);
            collectCallees(project, method, 1, visited, chain);
        }
        return chain;
    }

    /** The test methods (in the modules' src/test/java) that call the method: their text, one entry each. */
    public static List<String> resolveTestCallers(Project project, String methodSignature, String filePath)
            throws IOException {
        PsiMethod target = findMethod(project, methodSignature, filePath);
        List<String> callers = new ArrayList<>();
        if (target == null) {
            return callers;
        }
        for (Path testFile : testSourceFiles(project)) {
            if (!Files.readString(testFile, StandardCharsets.UTF_8).contains(target.getName())) {
                continue;
            }
            PsiFile psiFile = PsiManager.getInstance(project)
                .findFile(LocalFileSystem.getInstance().findFileByNioFile(testFile));
            if (!(psiFile instanceof PsiJavaFile)) {
                continue;
            }
            for (PsiClass psiClass : allClasses(((PsiJavaFile) psiFile).getClasses())) {
                for (PsiMethod testMethod : psiClass.getMethods()) {
                    if (calls(testMethod, target)) {
                        callers.add((signatureIncludesLocalInfo ? "// " + localInfo(project, testMethod) + "\n" : "")
                            + testMethod.getText());
                    }
                }
            }
        }
        return callers;
    }

    private static void collectCallees(Project project, PsiMethod method, int depth, Set<PsiMethod> visited,
            List<String> chain) {
        if (depth > MAX_DEPTH) {
            return;
        }
        for (PsiCallExpression call : PsiTreeUtil.findChildrenOfType(method, PsiCallExpression.class)) {
            PsiMethod callee = call.resolveMethod();
            if (callee == null || !isInProject(project, callee) || !visited.add(callee)) {
                continue;
            }
            chain.add("  ".repeat(depth - 1) + signature(callee)
                + (signatureIncludesLocalInfo ? " (" + localInfo(project, callee) + ")" : ""));
            collectCallees(project, callee, depth + 1, visited, chain);
        }
    }

    private static boolean calls(PsiMethod caller, PsiMethod target) {
        for (PsiCallExpression call : PsiTreeUtil.findChildrenOfType(caller, PsiCallExpression.class)) {
            PsiMethod resolved = call.resolveMethod();
            if (resolved == target || (resolved != null && signature(resolved).equals(signature(target)))) {
                return true;
            }
        }
        return false;
    }

    /** A method of a source file of the project (not a library or JDK method). */
    private static boolean isInProject(Project project, PsiMethod method) {
        PsiFile file = method.getContainingFile();
        VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
        return virtualFile != null && virtualFile.getFileSystem() instanceof LocalFileSystem
            && project.getBasePath() != null
            && virtualFile.toNioPath().startsWith(Paths.get(project.getBasePath()).toAbsolutePath().normalize());
    }

    /** pkg.Class#name(canonical parameter types). */
    private static String signature(PsiMethod method) {
        PsiClass containingClass = method.getContainingClass();
        String className = containingClass == null ? "" : containingClass.getQualifiedName();
        return className + "#" + method.getName() + "(" + Arrays.stream(method.getParameterList().getParameters())
            .map(parameter -> parameter.getType().getCanonicalText()).collect(Collectors.joining(", ")) + ")";
    }

    /** path relative to the project:1-based line. */
    private static String localInfo(Project project, PsiMethod method) {
        PsiFile file = method.getContainingFile();
        VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
        if (virtualFile == null) {
            return "";
        }
        String path = virtualFile.getPath();
        if (project.getBasePath() != null && path.startsWith(project.getBasePath().replace('\\', '/') + "/")) {
            path = path.substring(project.getBasePath().length() + 1);
        }
        Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
        int line = document == null || method.getTextRange() == null ? 0
            : document.getLineNumber(method.getTextRange().getStartOffset()) + 1;
        return path + ":" + line;
    }

    /** The method of the file whose name and parameter types match the signature. */
    private static PsiMethod findMethod(Project project, String methodSignature, String filePath) {
        VirtualFile file = LocalFileSystem.getInstance().findFileByPath(filePath);
        PsiFile psiFile = file == null ? null : PsiManager.getInstance(project).findFile(file);
        if (!(psiFile instanceof PsiJavaFile) || methodSignature == null) {
            return null;
        }
        int open = methodSignature.indexOf('(');
        String head = open < 0 ? methodSignature : methodSignature.substring(0, open);
        String name = head.substring(Math.max(head.lastIndexOf('#'), head.lastIndexOf('.')) + 1);
        String className = head.contains("#") ? head.substring(0, head.indexOf('#')) : null;
        List<String> types = new ArrayList<>();
        if (open >= 0) {
            String params = methodSignature.substring(open + 1, Math.max(open + 1, methodSignature.lastIndexOf(')')));
            for (String type : splitTopLevel(params)) {
                if (!type.isBlank()) {
                    types.add(type.trim());
                }
            }
        }
        PsiMethod byName = null;
        for (PsiClass psiClass : allClasses(((PsiJavaFile) psiFile).getClasses())) {
            if (className != null && !className.equals(psiClass.getQualifiedName())) {
                continue;
            }
            for (PsiMethod method : psiClass.getMethods()) {
                if (!method.getName().equals(name)) {
                    continue;
                }
                byName = byName == null ? method : byName;
                PsiParameter[] parameters = method.getParameterList().getParameters();
                if (open < 0 || sameTypes(parameters, types)) {
                    return method;
                }
            }
        }
        return byName;
    }

    private static boolean sameTypes(PsiParameter[] parameters, List<String> types) {
        if (parameters.length != types.size()) {
            return false;
        }
        for (int i = 0; i < parameters.length; i++) {
            String wanted = erase(types.get(i));
            String canonical = erase(parameters[i].getType().getCanonicalText());
            String presentable = erase(parameters[i].getType().getPresentableText());
            String wantedShort = wanted.substring(wanted.lastIndexOf('.') + 1);
            if (!wanted.equals(canonical) && !wanted.equals(presentable)
                    && !wantedShort.equals(presentable.substring(presentable.lastIndexOf('.') + 1))) {
                return false;
            }
        }
        return true;
    }

    private static String erase(String type) {
        return type.replaceAll("<.*>", "").replace(" ", "");
    }

    /** Splits "A<B, C>, D" at the commas outside angle brackets. */
    private static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            depth += c == '<' ? 1 : c == '>' ? -1 : 0;
            if (c == ',' && depth == 0) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    private static List<PsiClass> allClasses(PsiClass[] classes) {
        List<PsiClass> all = new ArrayList<>();
        for (PsiClass psiClass : classes) {
            all.add(psiClass);
            all.addAll(allClasses(psiClass.getInnerClasses()));
        }
        return all;
    }

    /** The .java files under the modules' src/test/java. */
    private static List<Path> testSourceFiles(Project project) throws IOException {
        List<Path> files = new ArrayList<>();
        for (Module module : ModuleManager.getInstance(project).getModules()) {
            for (VirtualFile root : ModuleRootManager.getInstance(module).getSourceRoots(true)) {
                if (!root.getPath().endsWith("src/test/java")) {
                    continue;
                }
                try (Stream<Path> walk = Files.walk(root.toNioPath())) {
                    walk.filter(p -> p.toString().endsWith(".java")).sorted().forEach(files::add);
                }
            }
        }
        return files;
    }
}
