/*
 * Searches project files for a regular expression through RipGrepUtil and formats the matches.
 * execute confines the path to the project root, runs the search, and maps no results, failures
 * and success to distinct tool_result_scene values. formatResults groups up to 200 matches by file
 * and builds a text block, using tryAppend to cap it at 262144 UTF-8 bytes.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.java.agent.util.RipGrepUtil;
import com.huawei.utcore.java.agent.util.RipGrepUtil.SearchResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchInFilesTool extends AbstractTool {


    @Override
    public Map<String, Object> execute() {
        String projectPath = xmlParser.getProject().getBasePath();
        if (projectPath == null) {
            taskParameters.put("file_results", null);
            taskParameters.put("tool_result_scene", "search_in_files_not_exist");
            return taskParameters;
        }
        String path = xmlParser.getPath();
        // The path is resolved against the project root only for the containment and existence
        // checks; the search itself receives the path as given, together with the project root.
        String searchPath = String.valueOf(Paths.get(projectPath).resolve(path).normalize());
        File file = new File(searchPath);
        String regex = xmlParser.getRegex();
        // Paths that normalize outside the root, such as "../x", or that do not exist, are
        // reported as search_in_files_not_exist.
        if (!isInsideProject(searchPath, projectPath) || !file.exists()) {
            taskParameters.put("file_results", null);
            taskParameters.put("regex", regex);
            taskParameters.put("tool_result_scene", "search_in_files_not_exist");
            return taskParameters;
        }
        try {
            List<SearchResult> resultList = new RipGrepUtil().search(regex, path, projectPath);
            if (resultList.isEmpty()) {
                taskParameters.put("file_results", null);
                taskParameters.put("regex", regex);
                taskParameters.put("tool_result_scene", "search_in_files_no_result");
                return taskParameters;
            }

            String result = formatResults(resultList, projectPath);
            taskParameters.put("file_results", result);
            taskParameters.put("regex", regex);
            taskParameters.put("tool_result_scene", "search_in_files_success");
            return taskParameters;
        } catch (IOException | InterruptedException e) {
            // Restoring the interrupt flag lets callers further up still see that the thread was
            // interrupted.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            taskParameters.put("file_results", null);
            taskParameters.put("regex", regex);
            taskParameters.put("error_msg", e.getMessage());
            taskParameters.put("tool_result_scene", "search_in_files_failed");
            return taskParameters;
        }
    }

    /**
     * Whether the path, normalized, lies under the project root.
     *
     * @param searchPath  a path
     * @param projectPath the project's base path
     * @return true when the path stays inside the project
     */
    public static boolean isInsideProject(String searchPath, String projectPath) {
        Path basePath = Paths.get(projectPath).toAbsolutePath().normalize();
        return Paths.get(searchPath).toAbsolutePath().normalize().startsWith(basePath);
    }

    /**
     * Groups keep the order in which files first appear among the first 200 matches. Each group is
     * written as the file path, a "│----" line, each match text prefixed with "│" and separated by
     * "│----" lines, then a closing "│----" and a blank line.
     */
    private static String formatResults(List<SearchResult> results, String cwd) {
        Map<String, List<SearchResult>> groupedResults = new LinkedHashMap<>();
        StringBuilder output = new StringBuilder();
        int byteCount = 0;

        // 只处理前 200 个结果
        results.stream()
                .limit(200)
                .forEach(searchResult -> groupedResults
                        .computeIfAbsent(searchResult.getFilePath(), k -> new ArrayList<>())
                        .add(searchResult));

        for (Map.Entry<String, List<SearchResult>> entry : groupedResults.entrySet()) {
            String filePath = entry.getKey();
            List<SearchResult> fileResults = entry.getValue();

            // When a piece does not fit, a truncation note is appended and output stops. A header
            // or footer breaks out of the file loop, while a match line or separator returns at
            // once.
            if (!tryAppend(output, filePath + "\n│----\n", byteCount)) {
                output.append("\n[Results truncated due to size limit]");
                break;
            }
            // The byte count is recomputed from the whole buffer after each append, so it always
            // equals the UTF-8 size of the output so far.
            byteCount = output.toString().getBytes(StandardCharsets.UTF_8).length;

            for (int i = 0; i < fileResults.size(); i++) {
                SearchResult result = fileResults.get(i);
                List<String> lines = new ArrayList<>();
                lines.add(result.getText());

                for (String line : lines) {
                    if (!tryAppend(output, "│" + line + "\n", byteCount)) {
                        output.append("\n[Results truncated due to size limit]");
                        return output.toString();
                    }
                    byteCount = output.toString().getBytes(StandardCharsets.UTF_8).length;
                }

                if (i < fileResults.size() - 1) {
                    if (!tryAppend(output, "│----\n", byteCount)) {
                        output.append("\n[Results truncated due to size limit]");
                        return output.toString();
                    }
                    byteCount = output.toString().getBytes(StandardCharsets.UTF_8).length;
                }
            }

            if (!tryAppend(output, "│----\n\n", byteCount)) {
                output.append("\n[Results truncated due to size limit]");
                break;
            }
            byteCount = output.toString().getBytes(StandardCharsets.UTF_8).length;
        }

        // trim removes the newlines left after the last file's closing separator.
        return output.toString().trim();
    }

    private static String getRelativePath(String filePath, String cwd) {
        try {
            return Paths.get(cwd).relativize(Paths.get(filePath)).toString();
        } catch (IllegalArgumentException e) {
            return filePath;
        }
    }

    /**
     * Appends the text only when the running total stays at or below 262144 bytes. For example, at
     * 262140 bytes, "│x\n" needs 5 bytes (3 for "│", 1 each for x and the newline). That gives
     * 262145, so it is refused and the builder is left unchanged.
     */
    private static boolean tryAppend(StringBuilder sb, String text, int currentByteCount) {
        int textBytes = text.getBytes(StandardCharsets.UTF_8).length;
        if (currentByteCount + textBytes <= 262144) {
            sb.append(text);
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "SearchInFilesTool()";
    }

    @Override
    public boolean equals(Object o) {
        // Uses the canEqual pattern, with the remaining comparison and hashCode left to
        // AbstractTool.
        if (o == this) return true;
        if (!(o instanceof SearchInFilesTool)) return false;
        SearchInFilesTool other = (SearchInFilesTool) o;
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SearchInFilesTool;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
