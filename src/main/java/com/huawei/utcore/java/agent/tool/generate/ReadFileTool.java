/*
 * Reads one file named by the parsed tool call, resolved against the project base path, and
 * returns its content with line numbers under file_results, plus a tool_result_scene code. Paths
 * outside the project, unparsable paths and missing files all report read_file_not_exist; an
 * existing path that is not a regular file reports read_file_not_a_file.
 */
package com.huawei.utcore.java.agent.tool.generate;

import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.java.agent.util.ContentUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ReadFileTool extends GenerateAbstractTool {
    @Override
    public Map<String, Object> execute() {
        taskParameters.put("path", xmlParser.getPath());
        String projectPath = xmlParser.getProject().getBasePath();
        if (projectPath == null) {
            taskParameters.put("file_results", null);
            taskParameters.put("tool_result_scene", "read_file_not_exist");
            return taskParameters;
        }

        Path filePath = null;
        // Resolution and the containment check follow the same steps as ListFilesTool, so ..
        // segments cannot reach past the base path.
        try {
            // 处理用户给的文件路径，转成绝对路径
            filePath = Paths.get(projectPath).resolve(xmlParser.getPath()).normalize();
            // 路径须在项目目录内，否则按不存在处理
            if (!com.huawei.utcore.java.agent.tool.SearchInFilesTool
                    .isInsideProject(filePath.toString(), projectPath)) {
                filePath = null;
            }
        } catch (Exception e) {
            filePath = null;
        }

        if (filePath == null) {
            taskParameters.put("file_results", null);
            taskParameters.put("tool_result_scene", "read_file_not_exist");
            return taskParameters;
        }

        File file = new File(filePath.toString());
        if (!file.exists()) {
            taskParameters.put("file_results", null);
            taskParameters.put("tool_result_scene", "read_file_not_exist");
            return taskParameters;
        }
        // This branch sets no file_results, so that key is absent unless an earlier call on the
        // same map set it.
        if (!file.isFile()) {
            taskParameters.put("tool_result_scene", "read_file_not_a_file");
            return taskParameters;
        }
        String fileResults = readFile(file);
        taskParameters.put("file_results", fileResults);
        taskParameters.put("tool_result_scene", "read_file_success");
        return taskParameters;
    }

    /**
     * Reads the whole content through FileUtils, then numbers its lines through
     * ContentUtil.addLineNumber.
     */
    private String readFile(File file) {
        String code = FileUtils.getFileContent(file);
        return ContentUtil.addLineNumber(code);
    }
}
