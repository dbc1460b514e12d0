/*
 * Answers read_file. It resolves the requested path against the project root, treats anything
 * outside the root or missing as absent, and returns the file's text with line numbers under
 * file_results. Absolute paths also work, because Path.resolve returns an absolute argument
 * unchanged and the inside-project check then decides.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.java.agent.util.ContentUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * read_file of the fix flow: the numbered content of a file inside the project.
 */
public class ReadFileTool extends AbstractTool {
    @Override
    public Map<String, Object> execute() {
        taskParameters.put("path", xmlParser.getPath());
        String projectPath = xmlParser.getProject().getBasePath();
        if (projectPath == null || xmlParser.getPath() == null) {
            taskParameters.put("file_results", null);
            taskParameters.put("tool_result_scene", "read_file_not_exist");
            return taskParameters;
        }
        Path filePath;
        try {
            // Malformed path text throws from Paths.get or resolve, and it is mapped to
            // read_file_not_exist like a missing file.
            filePath = Paths.get(projectPath).resolve(xmlParser.getPath()).normalize();
        } catch (Exception e) {
            filePath = null;
        }
        // Paths leaving the project are treated as absent, as in list_files and search_in_files.
        if (filePath == null || !SearchInFilesTool.isInsideProject(filePath.toString(), projectPath)
                || !filePath.toFile().exists()) {
            taskParameters.put("file_results", null);
            taskParameters.put("tool_result_scene", "read_file_not_exist");
            return taskParameters;
        }
        File file = filePath.toFile();
        // A directory ends here with read_file_not_a_file, and no file_results entry is put.
        if (!file.isFile()) {
            taskParameters.put("tool_result_scene", "read_file_not_a_file");
            return taskParameters;
        }
        // addLineNumber formats the text the same way FixBuildFileTool shows the build file.
        taskParameters.put("file_results", ContentUtil.addLineNumber(FileUtils.getFileContent(file)));
        taskParameters.put("tool_result_scene", "read_file_success");
        return taskParameters;
    }

    @Override
    public String toString() {
        return "ReadFileTool()";
    }
}
