/*
 * Runs a regex search through RipGrepUtil within a path under the project base and formats the
 * matches, grouped by file, into text capped at 200 matches and 256 KB of UTF-8. execute validates
 * the path, runs the search and maps each outcome to a tool_result_scene code. formatResults
 * builds the text, and tryAppend guards every write against the byte cap. After the base-path
 * check, the regex is echoed into taskParameters on every outcome.
 */
package com.huawei.utcore.java.agent.tool.generate;

import com.huawei.utcore.java.agent.util.RipGrepUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SearchInFilesTool extends GenerateAbstractTool {
    private static final int MAX_RESULTS = 200; // 最大结果数
    /**
     * Cap on the UTF-8 size of the formatted text before the truncation note; the note itself may
     * push the text past it.
     */
    private static final int MAX_BYTES = 256 * 1024; // 256KB

    @Override
    public Map<String, Object> execute() {
        String projectPath = xmlParser.getProject().getBasePath();


        if (projectPath == null) {
            taskParameters.put("file_results", null);
            taskParameters.put("tool_result_scene", "search_in_files_not_exist");
            return taskParameters;
        }

        String path = xmlParser.getPath();
        // The resolved path serves only the containment and existence checks; the search receives
        // the raw path together with the base path.
        String searchPath = String.valueOf(Paths.get(projectPath).resolve(path).normalize());
        File file = new File(searchPath);

        String regex = xmlParser.getRegex();

        // 路径须在项目目录内，否则按不存在处理
        if (!com.huawei.utcore.java.agent.tool.SearchInFilesTool.isInsideProject(searchPath, projectPath)
                || !file.exists()) {
            taskParameters.put("file_results", null);
            taskParameters.put("regex", regex);
            taskParameters.put("tool_result_scene", "search_in_files_not_exist");
            return taskParameters;
        }

        RipGrepUtil rg = new RipGrepUtil();
        try {
            List<RipGrepUtil.SearchResult> resultList = rg.search(regex, path, projectPath);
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
            // Restores the interrupt flag so callers further up can still see that the thread was
            // interrupted.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            taskParameters.put("file_results", null);
            taskParameters.put("regex", regex);
            // Passes the exception message on so the reason for the failure reaches the result.
            taskParameters.put("error_msg", e.getMessage());
            taskParameters.put("tool_result_scene", "search_in_files_failed");
            return taskParameters;
        }
    }

    /**
     * Each file block is its path, a │---- rule, then each match prefixed by │ with │---- between
     * matches, then a closing rule and a blank line. byteCount is recomputed from the whole buffer
     * after each append, and the final trim removes the trailing blank line.
     */
    private static String formatResults(List<RipGrepUtil.SearchResult> results, String cwd) {
        // LinkedHashMap keeps files in the order of their first match.
        Map<String, List<RipGrepUtil.SearchResult>> groupedResults = new LinkedHashMap<>();
        StringBuilder output = new StringBuilder();
        int byteCount = 0;

        // 按文件路径分组，最多取 MAX_RESULTS 条结果
        results.stream().limit(MAX_RESULTS)
                .forEach(searchResult -> groupedResults.computeIfAbsent(searchResult.getFilePath(), k -> new ArrayList<>()).add(searchResult));

        for (Map.Entry<String, List<RipGrepUtil.SearchResult>> entry : groupedResults.entrySet()) {
            String filePath = entry.getKey();
            List<RipGrepUtil.SearchResult> fileResults = entry.getValue();

            // If even a file header does not fit, the note is added and the loop stops, so later
            // files are never written.
            if (!tryAppend(output, filePath + "\n│----\n", byteCount)) {
                output.append("\n[Results truncated due to size limit]");
                break;
            }
            byteCount = output.toString().getBytes(StandardCharsets.UTF_8).length;

            for (int i = 0; i < fileResults.size(); i++) {
                RipGrepUtil.SearchResult result = fileResults.get(i);

                // Each result contributes exactly one line, so this inner loop runs once per
                // match.
                List<String> lines = new ArrayList<>();
                lines.add(result.getText());
                for (String line : lines) {
                    if (!tryAppend(output, "│" + line + "\n", byteCount)) {
                        output.append("\n[Results truncated due to size limit]");
                        // Running out of room mid-file returns at once, leaving that block without
                        // its closing rule.
                        return output.toString();
                    }
                    byteCount = output.toString().getBytes(StandardCharsets.UTF_8).length;
                }

                // The separator goes only between matches, not after the last one.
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

        return output.toString().trim();
    }

    /**
     * 尝试将内容追加到StringBuilder中，检查是否超过大小限制
     *
     * @param sb               目标StringBuilder
     * @param text             要追加的文本
     * @param currentByteCount 当前字节数
     * @return true表示成功追加，false表示超过限制
     */
    private static boolean tryAppend(StringBuilder sb, String text, int currentByteCount) {
        int textBytes = text.getBytes(StandardCharsets.UTF_8).length;
        // For example, with 262,100 bytes written, a 30-byte line fits (262,130), but a 50-byte
        // line does not (262,150 > 262,144).
        if (currentByteCount + textBytes <= MAX_BYTES) {
            sb.append(text);
            return true;
        }
        return false;
    }
}
