/*
 * Lists the entries of a directory named by the parsed tool call, resolved against the project
 * base path, and reports the outcome in taskParameters under file_results and a tool_result_scene
 * code. execute resolves and checks the path. getFilesListStr then gathers up to 200 entries,
 * either from one level or breadth-first through subdirectories, and formatFilesList turns them
 * into sorted relative paths, adding a truncation note when the cap was hit. Entries whose names
 * start with a dot are skipped, and the filesystem root or user home directory produce an empty
 * listing.
 */
package com.huawei.utcore.java.agent.tool.generate;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.FileListResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kotlin.Pair;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ListFilesTool extends GenerateAbstractTool {

    @Override
    public Map<String, Object> execute() {
        // The requested path is echoed before any check, so every outcome, failures included,
        // carries it.
        taskParameters.put("path", xmlParser.getPath());
        String projectPath = xmlParser.getProject().getBasePath();
        // With no base path there is nothing to resolve against, so this case is reported as not
        // found.
        if (projectPath == null) {
            taskParameters.put("file_results", null);
            taskParameters.put("tool_result_scene", "list_files_not_found");
            return taskParameters;
        }
        String path = xmlParser.getPath();

        Path dirPath;
        // resolve keeps an absolute path as given, and normalize collapses .. segments so the
        // containment check sees the real target; for example, base /p with ../etc becomes /etc
        // and is rejected.
        try {
            // 处理用户给的文件路径，转成绝对路径
            dirPath = Paths.get(projectPath).resolve(path).normalize();
            // 路径须在项目目录内，否则按不存在处理
            if (!com.huawei.utcore.java.agent.tool.SearchInFilesTool.isInsideProject(dirPath.toString(), projectPath)) {
                dirPath = null;
            }
        } catch (Exception e) {
            dirPath = null;
        }

        if (dirPath == null) {
            taskParameters.put("file_results", null);
            taskParameters.put("tool_result_scene", "list_files_not_found");
            return taskParameters;
        }
        File file = new File(dirPath.toString());
        if (!file.exists()) {
            taskParameters.put("file_results", null);
            taskParameters.put("tool_result_scene", "list_files_not_found");
            return taskParameters;
        }
        if (!file.isDirectory()) {
            taskParameters.put("file_results", null);
            taskParameters.put("tool_result_scene", "list_files_not_a_directory");
            return taskParameters;
        }
        // Any value other than a case-insensitive "true", including null, means a single-level
        // listing.
        boolean isRecursive = Boolean.parseBoolean(xmlParser.getRecursive());

        // 200 is the cap on how many entries are listed.
        String fileResults = getFilesListStr(dirPath.toString(), isRecursive, 200);
        taskParameters.put("file_results", fileResults);
        taskParameters.put("tool_result_scene", "list_files_success");
        return taskParameters;
    }

    /**
     * Pairs the capped listing with its truncation flag and turns both into the text stored in
     * file_results.
     */
    private static String getFilesListStr(String dirPath, boolean recursive, int limit) {
        FileListResult fileListResult = listFileWithLimit(dirPath, recursive, limit);
        return formatFilesList(dirPath, fileListResult.getFiles(), fileListResult.isTopLimit());
    }

    private static FileListResult listFileWithLimit(String dirPath, boolean recursive, int limit) {
        // The absolute, normalized form is what isRestrictedPath compares against its root and
        // home strings.
        String absolutePath = Paths.get(dirPath).toAbsolutePath().normalize().toString();
        List<String> filesList = new ArrayList<>();
        if (isRestrictedPath(absolutePath)) {
            return new FileListResult(filesList, false);
        }
        if (recursive) {
            Pair<List<String>, Boolean> result = globbyLevelByLevel(dirPath, limit);
            return new FileListResult(result.getFirst(), result.getSecond());
        } else {
            List<String> files = new ArrayList<>();
            try {
                File dir = new File(dirPath);
                if (dir.exists() && dir.isDirectory()) {
                    File[] listFiles = dir.listFiles();

                    if (listFiles != null) {
                        for (File file : listFiles) {
                            if (!file.getName().startsWith(".")) {
                                // getCanonicalPath resolves symbolic links and may throw
                                // IOException; the catch below then ends the loop but keeps the
                                // entries gathered so far.
                                String filePath = file.getCanonicalPath();
                                files.add(filePath);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.error("get fileList error");
            }
            // All children are collected first and then cut: with 250 children, 200 are kept and
            // isLimit is true, while exactly 200 gives false.
            boolean isLimit = files.size() > limit;
            return new FileListResult(files.subList(0, Math.min(files.size(), limit)), isLimit);
        }
    }

    /**
     * Breadth-first walk in which directories are queued as they are found, so shallower entries
     * fill the cap before deeper ones. The LinkedHashSet drops repeated canonical paths while
     * keeping discovery order. A limit of zero or less means no cap.
     */
    private static Pair<List<String>, Boolean> globbyLevelByLevel(String dirPath, int limit) {
        Set<String> results = new LinkedHashSet<>();
        Queue<String> queue = new LinkedList<>();
        queue.add(dirPath);

        // The walk stops when the queue drains or when the cap is reached between directories.
        while (!queue.isEmpty() && (limit <= 0 || results.size() < limit)) {
            String currentPath = queue.poll();
            try {
                File currentDir = new File(currentPath);
                if (currentDir.exists() && currentDir.isDirectory()) {
                    File[] entries = currentDir.listFiles();
                    if (entries == null) {
                        continue;
                    }
                    for (File entry : entries) {
                        // Checked before each entry, so reaching the cap in the middle of a
                        // directory returns at once with the truncated flag set.
                        if (limit > 0 && results.size() >= limit) {
                            return new Pair<>(new ArrayList<>(results), true);
                        }
                        if (!entry.getName().startsWith(".")) {
                            String entryPath = entry.getCanonicalPath();
                            // Directories are both results and queue items, so they count toward
                            // the cap.
                            results.add(entryPath);
                            if (entry.isDirectory()) {
                                queue.add(entryPath);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failing directory keeps what it added before the error, and the walk moves on
                // to the next queued directory.
                LogUtil.error("currentDir is error");
            }
        }
        // 队列中仍有目录说明因达到上限而提前结束
        return new Pair<>(new ArrayList<>(results), !queue.isEmpty());
    }

    /**
     * Only an exact match on the filesystem root or the user home directory counts; subdirectories
     * of either are still listed.
     */
    public static boolean isRestrictedPath(String absolutePath) {
        String rootPath = null;
        // 处理根目录路径
        try {
            rootPath = new File("/").getCanonicalPath();
        } catch (IOException e) {
            LogUtil.error(e.getMessage());
        }
        // If the canonical root could not be computed, rootPath stays null, this comparison is
        // false, and only the home check remains.
        if (absolutePath.equals(rootPath)) {
            return true; // 系统根目录
        }

        // 处理用户主目录
        String homePath = Paths.get(System.getProperty("user.home")).toAbsolutePath().toString();
        // The home path is made absolute but not canonicalized, so the match is a plain string
        // comparison.
        return absolutePath.equals(homePath);
    }

    /**
     * Makes each path relative to absolutePath, marks directories with a trailing slash, sorts the
     * results and joins them one per line. Any exception returns a fixed error message instead of
     * a partial list.
     */
    public static String formatFilesList(String absolutePath, List<String> files, boolean isLimit) {
        try {
            List<String> processedFiles = new ArrayList<>();
            for (String file : files) {
                String relativePath = Paths.get(file).normalize().toString();
                // For example, base /p/src and file /p/src/a/B.java give a/B.java.
                relativePath = Paths.get(absolutePath).relativize(Paths.get(relativePath).normalize()).toString();

                // 判断是否为目录
                if (new File(file).isDirectory()) {
                    // 为目录添加分隔符
                    relativePath = relativePath + "/";
                }

                processedFiles.add(relativePath);
            }

            // 排序规则：深度 -> 字典顺序
            processedFiles.sort((a, b) -> {
                // Depth is the number of slash-separated parts; split drops the trailing empty
                // part, so a/ has depth 1 and a/B.java has depth 2.
                String[] partsA = a.split("/");
                String[] partsB = b.split("/");
                int depthA = partsA.length;
                int depthB = partsB.length;

                // 按深度比较
                if (depthA != depthB) {
                    // Shallower entries come first, so top-level files and folders precede their
                    // contents.
                    return Integer.compare(depthA, depthB);
                }

                // 按字典顺序比较（忽略大小写）
                return a.compareToIgnoreCase(b);
            });

            String resultFiles;
            // A truncated list gets the note after a blank line, while an untruncated empty list
            // gets a fixed message instead.
            if (isLimit) {
                resultFiles =
                        String.join("\n", processedFiles)
                                + "\n\n(File list truncated. Use list_files on specific subdirectories if you need to explore further.)";
            } else {
                if (processedFiles.isEmpty()) {
                    LogUtil.error("No files found.");
                    return "No files found.";
                }


                resultFiles = String.join("\n", processedFiles);
            }

            return resultFiles;
        } catch (Exception e) {
            LogUtil.error("Error occurred while formatting file list." + e.getMessage());
            return "Error occurred while formatting file list.";
        }
    }

    @SuppressWarnings("unused")
    private boolean isAnExistedDirectory(Path path) {
        File file = new File(path.toString());
        return file.exists() && file.isDirectory();
    }
}
