package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.CreateFileResult;
import com.huawei.utcore.java.agent.bean.MutationCoverage;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Files of the project, as the agent reads and writes them.
 */
public class FileUtil {
    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

    private static final Pattern PUBLIC_CLASS = Pattern.compile(
            "\\bpublic\\s+(?:final\\s+|abstract\\s+)*(?:class|interface|enum|record)\\s+(\\w+)");

    private static final Pattern ANY_CLASS = Pattern.compile("\\b(?:class|interface|enum|record)\\s+(\\w+)");

    /**
     * PIT statuses that count as a detected (killed) mutant.
     */
    private static final Set<String> DETECTED = Set.of("KILLED", "TIMED_OUT", "MEMORY_ERROR", "RUN_ERROR");

    private static final Set<String> STATUSES = Set.of("KILLED", "TIMED_OUT", "MEMORY_ERROR", "RUN_ERROR",
            "SURVIVED", "NO_COVERAGE", "NON_VIABLE");

    /**
     * The file at an absolute path, or at a path relative to the project root (a leading "/" is
     * allowed, as in "/src/test/java/...").
     *
     * @param path    the path
     * @param project the project
     * @return the file, or null when there is none
     */
    public static VirtualFile getFileByPath(String path, Project project) {
        if (path == null || path.isBlank()) {
            return null;
        }
        String text = path.trim();
        File file = new File(text);
        if (!file.exists() && project != null && project.getBasePath() != null) {
            String relative = text.replaceFirst("^[/\\\\]+", "");
            file = Paths.get(project.getBasePath(), relative).toFile();
        }
        if (!file.exists()) {
            return null;
        }
        return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
    }

    /**
     * Current text of the file: the open document when there is one, else the disk content.
     *
     * @param virtualFile the file (null gives "")
     * @param project     the project
     * @return the text
     */
    public static String getFileContent(VirtualFile virtualFile, Project project) {
        if (virtualFile == null || !virtualFile.exists() || virtualFile.isDirectory()) {
            return "";
        }
        Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
        if (document != null) {
            return ReadAction.compute(document::getText);
        }
        try {
            return new String(virtualFile.contentsToByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.error("getFileContent error: {}", virtualFile.getPath(), e);
            return "";
        }
    }

    /**
     * Makes a path the model wrote usable: trimmed, "/" separators, absolute under the project
     * root when relative.
     *
     * @param project the project
     * @param path    the path as written
     * @return the absolute, normalised path
     */
    public static String checkFilePath(Project project, String path) {
        if (path == null) {
            return "";
        }
        String text = path.trim().replaceAll("^[\"'`]+|[\"'`]+$", "").replace('\\', '/');
        Path target = Paths.get(text);
        if (!new File(text).exists() && project != null && project.getBasePath() != null
                && (!target.isAbsolute() || !target.startsWith(project.getBasePath()))) {
            target = Paths.get(project.getBasePath(), text.replaceFirst("^/+", ""));
        }
        return target.toAbsolutePath().normalize().toString().replace('\\', '/');
    }

    /**
     * Creates a folder and its parents.
     *
     * @param path the folder
     * @throws IOException when it cannot be created
     */
    public static void createDir(Path path) throws IOException {
        Files.createDirectories(path);
    }

    /**
     * Writes a Java source to its package folder under a new temporary folder.
     *
     * @param project    the project
     * @param javaSource the class text
     * @return the file path and the temporary folder; an empty path, code and message on failure
     */
    public static CreateFileResult createTestClass(Project project, String javaSource) {
        if (javaSource == null || javaSource.isBlank()) {
            return new CreateFileResult("", null, 1, "empty test class source");
        }
        Matcher classMatcher = PUBLIC_CLASS.matcher(javaSource);
        if (!classMatcher.find()) {
            classMatcher = ANY_CLASS.matcher(javaSource);
            if (!classMatcher.find()) {
                return new CreateFileResult("", null, 1, "no class declaration in the source");
            }
        }
        Matcher packageMatcher = PACKAGE.matcher(javaSource);
        String packagePath = packageMatcher.find() ? packageMatcher.group(1).replace('.', File.separatorChar) : "";
        try {
            Path directory = Files.createTempDirectory("generated-test-");
            Path folder = directory.resolve(packagePath);
            Files.createDirectories(folder);
            Path file = folder.resolve(classMatcher.group(1) + ".java");
            Files.writeString(file, javaSource, StandardCharsets.UTF_8);
            return new CreateFileResult(file.toString(), directory.toString(), 0, "success");
        } catch (IOException e) {
            LogUtil.error("createTestClass error", e);
            return new CreateFileResult("", null, 1, "create test class failed: " + e.getMessage());
        }
    }

    /**
     * Deletes a folder with everything in it. Missing folders and failures are only logged.
     *
     * @param directory the folder
     */
    public static void deleteDirectoryAndContents(String directory) {
        if (directory == null || directory.isBlank()) {
            return;
        }
        Path root = Paths.get(directory);
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    LogUtil.error("delete error: {}", path, e);
                }
            });
        } catch (IOException e) {
            LogUtil.error("deleteDirectoryAndContents error: {}", directory, e);
        }
    }

    /**
     * The module holding a file.
     *
     * @param project the project
     * @param path    absolute or project-relative path
     * @return the module, or null
     */
    public static Module getModuleByFilePath(Project project, String path) {
        VirtualFile file = getFileByPath(path, project);
        if (file == null) {
            return null;
        }
        return ReadAction.compute(() -> ModuleUtil.findModuleForFile(file, project));
    }

    /**
     * Counts the mutants of a PIT source-file report (target/pit-reports/pkg/File.java.html).
     *
     * @param reportFile the HTML report
     * @return killed (detected) and total mutants; 0/0 when the report is missing or unreadable
     */
    public static MutationCoverage parseMutationCoverage(File reportFile) {
        MutationCoverage coverage = new MutationCoverage(0, 0);
        if (reportFile == null || !reportFile.isFile()) {
            LogUtil.info("mutation report not found: {}", reportFile);
            return coverage;
        }
        try {
            org.jsoup.nodes.Document document = Jsoup.parse(reportFile, StandardCharsets.UTF_8.name());
            // The mutation list gives one paragraph per mutant, its class being the status.
            for (Element paragraph : document.select("p")) {
                String status = paragraph.className().trim();
                if (!STATUSES.contains(status)) {
                    continue;
                }
                coverage.setTotal(coverage.getTotal() + 1);
                if (DETECTED.contains(status)) {
                    coverage.setKilled(coverage.getKilled() + 1);
                }
            }
        } catch (IOException e) {
            LogUtil.error("parseMutationCoverage error: {}", reportFile, e);
        }
        return coverage;
    }
}
