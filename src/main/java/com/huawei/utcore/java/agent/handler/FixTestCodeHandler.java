package com.huawei.utcore.java.agent.handler;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.parser.XmlParser;
import com.huawei.utcore.java.agent.tool.RepairAction;
import com.huawei.utcore.java.agent.util.CheckUtils;
import com.huawei.utcore.java.agent.util.UTFixXmlParseUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Checks a fix_test_code call: exactly one repair_actions block whose repair_action children
 * each fit the test file the model was shown, then hands the parsed actions to the parser.
 */
public class FixTestCodeHandler implements ToolHandler {
    private static final Set<String> REQUIRED_TAGS = Set.of(UTFixXmlParseUtil.REPAIR_ACTIONS);

    private static final Set<String> OPERATIONS = Set.of(RepairAction.REPLACE, RepairAction.INSERT,
            RepairAction.DELETE);

    @Override
    public void handle(Element toolCallNode, XmlParser xmlParser, Map<String, Object> taskParameters) {
        Set<String> childTags = UTFixXmlParseUtil.getTagsName(toolCallNode);
        if (!CheckUtils.checkRequiredTags(childTags, REQUIRED_TAGS, taskParameters)) {
            return;
        }
        int repairActionsCount = UTFixXmlParseUtil.getRepairActionsCount(toolCallNode);
        if (repairActionsCount > 1) {
            taskParameters.put("response_error_scene", "too_much_repair_actions");
            return;
        }
        Element repairActionsElement = UTFixXmlParseUtil.getElementByTagName(toolCallNode,
                UTFixXmlParseUtil.REPAIR_ACTIONS);
        Set<String> elementChildTags = new HashSet<>();
        Set<Element> elementChildren = new HashSet<>();
        UTFixXmlParseUtil.getChildNodes(repairActionsElement, elementChildTags, elementChildren);
        if (!elementChildTags.contains(UTFixXmlParseUtil.REPAIR_ACTION)) {
            taskParameters.put("response_error_scene", "no_repair_actions");
            return;
        }
        String content = xmlParser.getTestFileContent();
        String[] fileLines = content == null ? null : content.split("\n");
        for (Element repairAction : elementChildren) {
            if (!checkParam(repairAction, fileLines, taskParameters)) {
                return;
            }
        }
        xmlParser.setToolCallNode(toolCallNode);
        List<RepairAction> repairActions = UTFixXmlParseUtil.parseRepairActions(content, xmlParser);
        xmlParser.setRepairActions(repairActions);
        LogUtil.info("工具调用输出正确: {}", xmlParser.getToolName());
    }

    /**
     * Checks one repair_action against the lines of the file it edits: a known operation, a
     * numeric start_line (and end_line not before it) inside the file, and code for an insert.
     * On failure response_error_scene=invalid_repair_action and repair_action_error (the reason)
     * go into taskParameters.
     *
     * @param repairAction   the repair_action element
     * @param fileLines      the lines of the file; null when it could not be read (range unchecked)
     * @param taskParameters receives the error
     * @return whether the action is valid
     */
    public static boolean checkParam(Element repairAction, String[] fileLines, Map<String, Object> taskParameters) {
        if (!UTFixXmlParseUtil.REPAIR_ACTION.equals(repairAction.getTagName())) {
            return fail(taskParameters, "unexpected tag <" + repairAction.getTagName() + "> in repair_actions");
        }
        String operation = UTFixXmlParseUtil.getElementsByTagName(repairAction, UTFixXmlParseUtil.OPERATION);
        operation = operation == null || operation.isEmpty() ? RepairAction.REPLACE : operation.toLowerCase();
        if (!OPERATIONS.contains(operation)) {
            return fail(taskParameters, "operation must be one of " + OPERATIONS + ", got: " + operation);
        }
        String startText = UTFixXmlParseUtil.getElementsByTagName(repairAction, UTFixXmlParseUtil.START_LINE);
        int start = UTFixXmlParseUtil.parseLine(startText);
        if (start < 1) {
            return fail(taskParameters, "start_line must be a line number, got: " + startText);
        }
        String endText = UTFixXmlParseUtil.getElementsByTagName(repairAction, UTFixXmlParseUtil.END_LINE);
        int end = endText == null || endText.isEmpty() ? start : UTFixXmlParseUtil.parseLine(endText);
        if (!RepairAction.INSERT.equals(operation) && end < start) {
            return fail(taskParameters, "end_line must be a line number not before start_line, got: " + endText);
        }
        if (fileLines != null) {
            int lastLine = fileLines.length;
            int limit = RepairAction.INSERT.equals(operation) ? lastLine + 1 : lastLine;
            if (start > limit || (!RepairAction.INSERT.equals(operation) && end > lastLine)) {
                return fail(taskParameters, "line range " + start + "-" + end + " is outside the file (1-"
                        + lastLine + ")");
            }
        }
        if (RepairAction.INSERT.equals(operation)
                && UTFixXmlParseUtil.getElementByTagName(repairAction, UTFixXmlParseUtil.CODE) == null) {
            return fail(taskParameters, "insert needs <code>");
        }
        return true;
    }

    private static boolean fail(Map<String, Object> taskParameters, String reason) {
        taskParameters.put("response_error_scene", "invalid_repair_action");
        taskParameters.put("repair_action_error", reason);
        return false;
    }
}
