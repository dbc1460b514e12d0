// Stand-in for IntelliJ's DaemonCodeAnalyzerImpl: the problems of a Java file are the javac (javax.tools)
// diagnostics of the document's current text, compiled against its module's class path
// (target/test-classes, target/classes, the library jars, the other modules' output) with the module's
// source roots as source path. Messages are javac's, not the IDE's.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DaemonCodeAnalyzerImpl extends DaemonCodeAnalyzer {
    private static final Object LAST_LOCK = new Object();

    private static String lastKey;

    private static List<HighlightInfo> lastResult;

    /**
     * Both restarts do nothing in this stub, unlike IntelliJ, where a restart marks highlighting
     * out of date so the daemon analyzes the file again.
     */
    @Override
    public void restart(PsiFile file) {
    }

    @Override
    public void restart() {
    }

    /** The problems of at least the given severity in the document's current text. */
    public static List<HighlightInfo> getHighlights(Document document, HighlightSeverity minSeverity, Project project) {
        // Each call runs javac on the text through compile, unlike IntelliJ, where this method
        // reads the highlights already stored in the document's markup model by the last daemon
        // pass.
        VirtualFile file = FileDocumentManager.getInstance().getFile(document);
        if (file == null || !"java".equalsIgnoreCase(file.getExtension())) {
            return new ArrayList<>();
        }
        return compile(project, file, document.getText()).stream()
            .filter(info -> info.getSeverity().compareTo(minSeverity) >= 0)
            .collect(Collectors.toList());
    }

    /** javac's diagnostics for this file's text (the last result is reused while text and class path stay). */
    public static List<HighlightInfo> compile(Project project, VirtualFile file, String text) {
        Module module = ModuleUtil.findModuleForFile(file, project);
        List<String> classPath = new ArrayList<>();
        List<String> sourcePath = new ArrayList<>();
        Module[] modules = ModuleManager.getInstance(project).getModules();
        if (module == null && modules.length > 0) {
            module = modules[0];
        }
        if (module != null) {
            JavaParameters parameters = new JavaParameters();
            try {
                parameters.configureByModule(module, JavaParameters.CLASSES_AND_TESTS);
            } catch (Exception e) {
                // only the JDK part can fail, and it is not asked for
            }
            classPath.addAll(parameters.getClassPath().getPathList());
            for (VirtualFile root : ModuleRootManager.getInstance(module).getSourceRoots(true)) {
                sourcePath.add(root.getPath());
            }
        }
        for (Module other : modules) {
            classPath.add(other.getModuleNioDir().resolve("target/classes").toString());
        }
        classPath.removeIf(path -> !Files.exists(Paths.get(path)));
        String key = file.getPath() + "\n" + classPath + "\n" + text;
        synchronized (LAST_LOCK) {
            if (key.equals(lastKey)) {
                return new ArrayList<>(lastResult);
            }
        }
        List<HighlightInfo> result = runJavac(file, text, classPath, sourcePath);
        synchronized (LAST_LOCK) {
            lastKey = key;
            lastResult = result;
        }
        return new ArrayList<>(result);
    }

    private static List<HighlightInfo> runJavac(VirtualFile file, String text, List<String> classPath,
            List<String> sourcePath) {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        JavaFileObject source = new SimpleJavaFileObject(file.toNioPath().toUri(), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return text;
            }
        };
        Path output = null;
        try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, Locale.ENGLISH,
                StandardCharsets.UTF_8)) {
            output = Files.createTempDirectory("highlight");
            List<String> options = new ArrayList<>(List.of("-proc:none", "-implicit:none", "-Xlint:none",
                "-encoding", "UTF-8", "-Xmaxerrs", "1000", "-d", output.toString(),
                "-cp", String.join(File.pathSeparator, classPath)));
            if (!sourcePath.isEmpty()) {
                options.add("-sourcepath");
                options.add(String.join(File.pathSeparator, sourcePath));
            }
            compiler.getTask(null, fileManager, diagnostics, options, null, List.of(source)).call();
        } catch (IOException | RuntimeException e) {
            System.err.println("javac failed on " + file.getPath() + ": " + e);
        } finally {
            deleteQuietly(output);
        }
        List<HighlightInfo> infos = new ArrayList<>();
        for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
            if (diagnostic.getSource() != source) {
                continue;
            }
            HighlightSeverity severity = diagnostic.getKind() == Diagnostic.Kind.ERROR ? HighlightSeverity.ERROR
                : diagnostic.getKind() == Diagnostic.Kind.NOTE || diagnostic.getKind() == Diagnostic.Kind.OTHER
                ? HighlightSeverity.INFORMATION : HighlightSeverity.WARNING;
            int start = (int) diagnostic.getStartPosition();
            int end = (int) diagnostic.getEndPosition();
            if (start < 0) {
                start = lineStart(text, (int) diagnostic.getLineNumber());
            }
            start = Math.max(0, Math.min(start, text.length()));
            end = Math.max(start, Math.min(end < 0 ? start : end, text.length()));
            infos.add(new HighlightInfo(severity, start, end, diagnostic.getMessage(Locale.ENGLISH)));
        }
        return infos;
    }

    /** Offset of a 1-based line; 0 when unknown. */
    private static int lineStart(String text, int line) {
        int offset = 0;
        for (int i = 1; i < line && offset >= 0; i++) {
            offset = text.indexOf('\n', offset) + 1;
            if (offset == 0) {
                return text.length();
            }
        }
        return Math.max(0, offset);
    }

    private static void deleteQuietly(Path dir) {
        if (dir == null) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // a temp folder left behind is harmless
        }
    }
}
