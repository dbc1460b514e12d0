/*
 * Validates a model's build-file repair tool call, given as an XML element, and when every check
 * passes stores the build file path, the call element and the parsed repair actions on the
 * XmlParser. Checks run in a fixed order and the first failure returns at once, usually after
 * writing a response_error_scene code and related details into taskParameters. Nothing is stored
 * on the parser in that case. The target file must resolve inside the project base path and be
 * readable, and its lines are handed to FixTestCodeHandler.checkParam to validate each
 * repair_action.
 */
package com.huawei.utcore.java.agent.handler;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.parser.XmlParser;
import com.huawei.utcore.java.agent.tool.RepairAction;
import com.huawei.utcore.java.agent.util.CheckUtils;
import com.huawei.utcore.java.agent.util.UTFixXmlParseUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * 构建文件修复工具处理类
 * 负责解析构建文件修复工具调用
 *
 */
public class FixBuildFileHandler implements ToolHandler {
    /**
     * REQUIRED_TAGS must appear directly under the tool call. REQUIRED_ACTION_TAGS must appear under
     * repair_actions.
     */
    private static final Set<String> REQUIRED_TAGS = Set.of("repair_actions", "build_file_path");
    private static final Set<String> REQUIRED_ACTION_TAGS = Set.of("repair_action");

    /**
     * 解析修复构建文件工具调用
     *
     * @param toolCallNode   工具调用标签节点
     * @param xmlParser      xml解析器
     * @param taskParameters task参数
     */
    @Override
    public void handle(Element toolCallNode, XmlParser xmlParser, Map<String, Object> taskParameters) {
        Set<String> childTags = UTFixXmlParseUtil.getTagsName(toolCallNode);
        // If the required direct children are absent, the handler stops here and writes nothing
        // into taskParameters itself.
        boolean requiredTags = CheckUtils.checkRequiredTags(childTags, REQUIRED_TAGS, taskParameters);

        if (!requiredTags) {
            return;
        }
        // 检查修复片段个数，不能超过1个（exactly only）
        int repairActionsCount = UTFixXmlParseUtil.getRepairActionsCount(toolCallNode);
        if (repairActionsCount > 1) {
            taskParameters.put("response_error_scene", "too_much_repair_actions");
            return;
        }
        if (repairActionsCount == 0) {
            taskParameters.put("response_error_scene", "no_repair_actions");
            return;
        }
        // 检查构建文件
        Element buildFilePathElement = UTFixXmlParseUtil.getNodeFirst(toolCallNode);
        // A null here returns without recording an error scene.
        if (buildFilePathElement == null) {
            return;
        }
        // 检查repair_actions 标签
        Element repairActionsElement = UTFixXmlParseUtil.getElementByTagName(toolCallNode, "repair_actions");
        if (repairActionsElement == null) {
            taskParameters.put("response_error_scene", "invalid_tool_label");
            taskParameters.put("missing_label_names", "repair_actions");
            return;
        }
        Set<String> elementChildTags = new HashSet<>();
        Set<Element> elementChildren = new HashSet<>();
        // Fills the tag-name set and the element set from repair_actions; because elementChildren
        // is a HashSet, later checks visit its elements in no defined order.
        UTFixXmlParseUtil.getChildNodes(repairActionsElement, elementChildTags, elementChildren);
        Pair<String, Set<String>> repairActionCheckResult = CheckUtils.checkRequiredTag(elementChildTags, REQUIRED_ACTION_TAGS);
        // Only the "missing" result fails; any other result continues.
        if (repairActionCheckResult.getFirst().equals("missing")) {
            taskParameters.put("response_error_scene", "invalid_repair_actions");
            return;
        }

        // 检查构建文件路径
        String currentWorkDir = xmlParser.getProject().getBasePath();
        if (currentWorkDir == null) {
            LogUtil.error("[unexpected error]project base path is null");
            return;
        }
        String buildFileRelativePath = buildFilePathElement.getTextContent();
        if (StringUtils.isEmpty(buildFileRelativePath)) {
            taskParameters.put("response_error_scene", "empty_build_file");
            return;
        }
        // normalize collapses .. segments before the containment test: with base /work/proj,
        // "../other/pom.xml" becomes /work/other/pom.xml and is rejected as invalid_build_file.
        String fullPath = Paths.get(currentWorkDir, buildFileRelativePath).normalize().toString();
        File buildFile = new File(fullPath);
        if (!isInsideBaseDir(currentWorkDir, fullPath) || !buildFile.exists()) {
            taskParameters.put("response_error_scene", "invalid_build_file");
            taskParameters.put("build_file_relative_path", buildFileRelativePath);
            taskParameters.put("project_path", currentWorkDir);
            return;
        }

        // 检查每个修复动作的参数
        String[] fileLines = null;
        String content = null;
        try {
            // Uses the platform default charset. On IOException the build file is reported as
            // invalid, as an absent one is.
            content = FileUtils.readFileToString(buildFile);
            // Splitting on \n leaves a trailing \r on each line of a CRLF file and drops trailing
            // empty strings.
            fileLines = content.split("\n");
        } catch (IOException e) {
            LogUtil.error("readFile error");
            taskParameters.put("response_error_scene", "invalid_build_file");
            taskParameters.put("build_file_relative_path", buildFileRelativePath);
            taskParameters.put("project_path", currentWorkDir);
            return;
        }
        // The first repair_action that checkParam rejects ends handling before anything is stored
        // on the parser.
        for (Element repairActionChild : elementChildren) {
            Boolean valid = FixTestCodeHandler.checkParam(repairActionChild, fileLines, taskParameters);
            if (!valid) {
                return;
            }
        }

        // 解析构建文件修复的参数
        List<RepairAction> repairActions = UTFixXmlParseUtil.parseRepairActions(content, xmlParser);
        // The stored path is re-read from the build_file_path element as written, not the
        // normalized fullPath.
        String buildFilePath = UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "build_file_path");
        xmlParser.setBuildFilePath(buildFilePath);
        xmlParser.setToolCallNode(toolCallNode);
        xmlParser.setRepairActions(repairActions);
        LogUtil.info("工具调用输出正确: {}", xmlParser.getToolName());
    }

    /**
     * Path.startsWith compares whole name elements, so /work/proj2 is not inside /work/proj; a
     * relative baseDir is first resolved against the process working directory.
     */
    private static boolean isInsideBaseDir(String baseDir, String fullPath) {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = Paths.get(fullPath).toAbsolutePath().normalize();
        return target.startsWith(base);
    }
}
