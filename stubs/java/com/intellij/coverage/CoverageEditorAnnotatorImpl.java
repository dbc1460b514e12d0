// Stand-in for IntelliJ's CoverageEditorAnnotatorImpl: turns a coverage run's ProjectData into each
// source file's coverage highlighters (one range per covered class line, all sharing the file's
// CoverageLineMarkerRenderer), kept per project and put on the file's editors under COVERAGE_HIGHLIGHTERS.
package com.intellij.coverage;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.markup.LineMarkerRenderer;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.rt.coverage.data.ClassData;
import com.intellij.rt.coverage.data.LineData;
import com.intellij.rt.coverage.data.ProjectData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoverageEditorAnnotatorImpl {
    public static final Key<List<RangeHighlighter>> COVERAGE_HIGHLIGHTERS = Key.create("COVERAGE_HIGHLIGHTERS");

    private static final Map<Project, Map<String, List<RangeHighlighter>>> HIGHLIGHTERS = new ConcurrentHashMap<>();

    private static final AtomicBoolean LISTENING = new AtomicBoolean();

    /** Replaces the project's coverage highlighters with those of the given run. */
    public static void annotate(Project project, ProjectData data) {
        Map<String, Map<Integer, LineData>> linesByFile = new HashMap<>();
        if (data != null) {
            for (ClassData classData : data.getClassesCollection()) {
                Path source = findSource(project, classData);
                if (source == null || classData.getLines() == null) {
                    continue;
                }
                Map<Integer, LineData> lines = linesByFile.computeIfAbsent(
                    source.toString().replace('\\', '/'), path -> new HashMap<>());
                for (Object line : classData.getLines()) {
                    if (line instanceof LineData) {
                        LineData lineData = (LineData) line;
                        lines.merge(lineData.getLineNumber() - 1, lineData, (a, b) -> a.getHits() >= b.getHits() ? a : b);
                    }
                }
            }
        }
        Map<String, List<RangeHighlighter>> highlighters = new ConcurrentHashMap<>();
        linesByFile.forEach((path, lines) -> {
            CoverageLineMarkerRenderer renderer = new CoverageLineMarkerRenderer(lines);
            List<RangeHighlighter> list = new ArrayList<>();
            lines.keySet().stream().sorted().forEach(line -> list.add(highlighter(renderer, line)));
            highlighters.put(path, list);
        });
        HIGHLIGHTERS.put(project, highlighters);
        // Open editors of the project show the new coverage; editors opened later get it when created.
        for (Editor editor : EditorFactory.getInstance().getAllEditors()) {
            if (editor.getProject() == project) {
                annotateEditor(editor);
            }
        }
        if (LISTENING.compareAndSet(false, true)) {
            EditorFactory.getInstance().addEditorFactoryListener(new EditorFactoryListener() {
                @Override
                public void editorCreated(EditorFactoryEvent event) {
                    annotateEditor(event.getEditor());
                }
            }, Disposer.newDisposable("CoverageEditorAnnotator"));
        }
    }

    private static void annotateEditor(Editor editor) {
        VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
        if (editor.getProject() != null && file != null) {
            // Highlighters are only stored in the editor's user data here. IntelliJ's annotator
            // also adds them to a markup model, so the gutter draws them.
            editor.putUserData(COVERAGE_HIGHLIGHTERS, getHighlighters(editor.getProject(), file));
        }
    }

    /** The coverage highlighters of the file from the project's last coverage run, or null. */
    public static List<RangeHighlighter> getHighlighters(Project project, VirtualFile file) {
        Map<String, List<RangeHighlighter>> highlighters = HIGHLIGHTERS.get(project);
        return highlighters == null || file == null ? null : highlighters.get(file.getPath());
    }

    /** The source file of a class: <source root>/<package path>/<source file name> in one of the modules. */
    private static Path findSource(Project project, ClassData classData) {
        String className = classData.getName();
        int dot = className.lastIndexOf('.');
        String packagePath = dot < 0 ? "" : className.substring(0, dot).replace('.', '/');
        String sourceName = classData.getSource();
        if (sourceName == null) {
            String simple = className.substring(dot + 1);
            int dollar = simple.indexOf('$');
            sourceName = (dollar < 0 ? simple : simple.substring(0, dollar)) + ".java";
        }
        for (Module module : ModuleManager.getInstance(project).getModules()) {
            for (VirtualFile root : ModuleRootManager.getInstance(module).getSourceRoots(true)) {
                Path candidate = root.toNioPath().resolve(packagePath).resolve(sourceName);
                if (Files.isRegularFile(candidate)) {
                    return candidate.toAbsolutePath().normalize();
                }
            }
        }
        return null;
    }

    /** The highlighter of one 0-based line; offsets are left to the editor (0 here). */
    private static RangeHighlighter highlighter(LineMarkerRenderer renderer, int line) {
        return new RangeHighlighter() {
            @Override
            public LineMarkerRenderer getLineMarkerRenderer() {
                return renderer;
            }

            @Override
            public int getStartOffset() {
                // Start and end offsets are fixed at 0 in this stub. In IntelliJ, a range
                // highlighter's offsets mark the document text it covers. Here the 0-based line
                // shows up only in toString.
                return 0;
            }

            @Override
            public int getEndOffset() {
                return 0;
            }

            @Override
            public boolean isValid() {
                // This highlighter always reports itself valid in this stub. An IntelliJ range
                // highlighter reports false once it has been disposed.
                return true;
            }

            @Override
            public String toString() {
                return "CoverageHighlighter(line " + line + ")";
            }
        };
    }
}
