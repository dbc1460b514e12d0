/*
 * Lists files under a directory given relative to the project root. execute resolves and checks
 * the path, then getFilesListStr collects entries either one level deep or breadth-first, capped
 * at a limit. formatFilesList turns the entries into sorted relative paths and adds a truncation
 * note when the cap was hit. Entries whose names start with a dot are skipped, and the filesystem
 * root and the user home directory are never listed. Results and a tool_result_scene go into
 * taskParameters.
 */
package com.huawei.utcore.java.agent.tool;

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

public class ListFilesTool extends AbstractTool {

    @Override
    public Map<String, Object> execute() {
        taskParameters.put("path", xmlParser.getPath());

        // 如果项目目录为空，直接返回
        String projectPath = xmlParser.getProject().getBasePath();
        // Without a project base path nothing can be resolved, so the request is reported as not
        // found.
        if (projectPath == null) {
            taskParameters.put("file_results", null);
            taskParameters.put("tool_result_scene", "list_files_not_found");
            return taskParameters;
        }

        // 拼接path和项目根目录，得到绝对路径
        String path = xmlParser.getPath();
        Path dirPath = null;
        // The requested path is resolved against the project root and normalized. If it ends
        // outside the root, for example "../other" or an absolute path elsewhere, or if parsing
        // throws, it is treated as not found.
        try {
            dirPath = Paths.get(projectPath).resolve(path).normalize();
            Path basePath = Paths.get(projectPath).toAbsolutePath().normalize();
            if (!dirPath.toAbsolutePath().normalize().startsWith(basePath)) {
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

        // 如果目录不存在，直接返回
        File file = new File(dirPath.toString());
        if (!file.exists()) {
            taskParameters.put("file_results", null);
            taskParameters.put("tool_result_scene", "list_files_not_found");
            return taskParameters;
        }

        // 如果路径不是目录，直接返回
        if (!file.isDirectory()) {
            taskParameters.put("file_results", null);
            taskParameters.put("tool_result_scene", "list_files_not_a_directory");
            return taskParameters;
        }

        // 获取文件列表
        boolean isRecursive = Boolean.parseBoolean(xmlParser.getRecursive());
        String fileResults = getFilesListStr(dirPath.toString(), isRecursive, 200);

        taskParameters.put("file_results", fileResults);
        taskParameters.put("tool_result_scene", "list_files_success");
        return taskParameters;
    }

    public static String getFilesListStr(String dirPath, boolean recursive, int limit) {
        FileListResult fileListResult = listFileWithLimit(dirPath, recursive, limit);
        return formatFilesList(dirPath, fileListResult.getFiles(), fileListResult.isTopLimit());
    }

    /**
     * Returns at most limit entries as canonical paths, plus a flag telling whether any entries
     * were left out.
     */
    private static FileListResult listFileWithLimit(String dirPath, boolean recursive, int limit) {
        // 获取文件的绝对路径
        String absolutePath = Paths.get(dirPath).toAbsolutePath().normalize().toString();
        List<String> filesList = new ArrayList<>();
        // 如果是根目录或者用户家目录不直接列，直接返回
        if (isRestrictedPath(absolutePath)) {
            return new FileListResult(filesList, false);
        }
        // 如果需要递归获取
        if (recursive) {
            // 使用广度遍历获取递归的文件列表，返回一个含有状态信息的映射
            Pair<List<String>, Boolean> result = globbyLevelByLevel(dirPath, limit);
            return new FileListResult(result.getFirst(),result.getSecond());
        } else {
            // 不需要递归,获取列表文件
            List<String> files = new ArrayList<>();
            // Errors while listing are logged, and whatever was collected so far is kept.
            try {
                File dir = new File(dirPath);
                if (dir.exists() && dir.isDirectory()) {
                    File[] listFiles = dir.listFiles();
                    if (listFiles != null) {
                        for (File file : listFiles) {
                            if (!file.getName().startsWith(".")) {
                                String filePath = file.getCanonicalPath();
                                files.add(filePath);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.error("get fileList error");
            }
            // For example, 250 visible entries with limit 200 keep the first 200 in listFiles
            // order and set the flag. Exactly 200 entries are all kept without the flag.
            boolean isLimit = files.size() > limit;
            return new FileListResult(files.subList(0, Math.min(files.size(), limit)),isLimit);
        }
    }

    /**
     * Walks breadth-first: each directory's visible children are recorded before any
     * grandchildren, and subdirectories are queued for later levels. The LinkedHashSet keeps
     * insertion order and drops a canonical path already seen. A limit of 0 or less disables the
     * cap.
     */
    private static Pair<List<String>, Boolean> globbyLevelByLevel(String dirPath, int limit) {
        Set<String> results = new LinkedHashSet<>();
        Queue<String> queue = new LinkedList<>();
        queue.add(dirPath);

        while (!queue.isEmpty() && (limit <= 0 || results.size() < limit)) {
            String currentPath = queue.poll();
            try {
                File currentDir = new File(currentPath);
                if (currentDir.exists() && currentDir.isDirectory()) {
                    File[] entries = currentDir.listFiles();
                    if(entries == null){
                        continue;
                    }
                    for (File entry : entries) {
                        // 如果已经达到限制，提前终止
                        if (limit > 0 && results.size() >= limit) {
                            return new Pair<>(new ArrayList<>(results), true);
                        }
                        if (!entry.getName().startsWith(".")) {
                            // 拼接子路径
                            String entryPath = entry.getCanonicalPath();
                            results.add(entryPath);
                            // 如果是目录，将其路径加入队列
                            if (entry.isDirectory()) {
                                queue.add(entryPath);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.error("currentDir is error");
            }
        }
        // Directories still queued were cut off by the limit.
        return new Pair<>(new ArrayList<>(results), !queue.isEmpty());
    }

    /**
     * Compares against the canonical form of "/" and the absolute user.home path. If resolving "/"
     * fails, only the home check applies.
     */
    public static boolean isRestrictedPath(String absolutePath) {
        String rootPath = null;
        try {
            rootPath = new File("/").getCanonicalPath();
        } catch (IOException e) {
            LogUtil.error(e.getMessage());
        }
        if (absolutePath.equals(rootPath)) {
            return true;
        }

        String homePath = Paths.get(System.getProperty("user.home")).toAbsolutePath().toString();
        return absolutePath.equals(homePath);
    }

    /**
     * Each file becomes a path relative to absolutePath, with "/" appended for directories, then
     * sorted by depth and case-insensitively. Any exception returns a fixed error string instead
     * of a partial list.
     */
    public static String formatFilesList(String absolutePath, List<String> files, boolean isLimit) {
        try {
            List<String> processedFiles = new ArrayList<>();

            for (String file : files) {
                String relativePath = Paths.get(file).normalize().toString();
                relativePath = Paths.get(absolutePath).relativize(Paths.get(relativePath).normalize()).toString();
                if (new File(file).isDirectory()) {
                    relativePath += "/";
                }
                processedFiles.add(relativePath);
            }

            // Depth is the number of "/"-separated parts, and split drops trailing empty parts. So
            // "src/" and "pom.xml" both count 1 and sort "pom.xml" first, while "src/Main.java"
            // counts 2 and comes after both.
            processedFiles.sort((a, b) -> {
                String[] partsA = a.split("/");
                String[] partsB = b.split("/");
                int depthA = partsA.length;
                int depthB = partsB.length;

                if (depthA != depthB) {
                    return Integer.compare(depthA, depthB);
                }

                return a.compareToIgnoreCase(b);
            });

            if (isLimit) {
                return String.join("\n", processedFiles) +
                        "\n\n(File list truncated. Use list_files on specific subdirectories if you need to explore further.)";
            }

            if (processedFiles.isEmpty()) {
                LogUtil.error("No files found.");
                return "No files found.";
            }

            return String.join("\n", processedFiles);
        } catch (Exception e) {
            LogUtil.error("Error occurred while formatting file list." + e.getMessage());
            return "Error occurred while formatting file list.";
        }
    }

    private boolean isAnExistedDirectory(Path path) {
        File file = new File(path.toString());
        return file.exists() && file.isDirectory();
    }

    @Override
    public String toString() {
        return "ListFilesTool()";
    }

    @Override
    public boolean equals(Object o) {
        // Uses the canEqual pattern, with the remaining comparison and hashCode left to
        // AbstractTool.
        if (o == this) return true;
        if (!(o instanceof ListFilesTool)) return false;
        ListFilesTool other = (ListFilesTool) o;
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ListFilesTool;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
