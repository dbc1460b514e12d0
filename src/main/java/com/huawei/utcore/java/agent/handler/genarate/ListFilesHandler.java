/*
 * Checks that a list-files tool call has a path child tag, then copies both path and recursive
 * onto the shared parser before logging the tool name.
 */
package com.huawei.utcore.java.agent.handler.genarate;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.parser.generate.GenerateXmlParser;
import com.huawei.utcore.java.agent.util.CheckUtils;
import com.huawei.utcore.java.agent.util.UTFixXmlParseUtil;

import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Represents the handler of Listing directory contents.
 */
public class ListFilesHandler implements ToolHandler {
    private static final Set<String> REQUIRED_TAGS = Set.of("path");

    @Override
    public void handle(Element toolCallNode, GenerateXmlParser xmlParser, Map<String, Object> taskParameters) {
        Set<String> childTags = UTFixXmlParseUtil.getTagsName(toolCallNode);
        if (!CheckUtils.checkRequiredTags(childTags, REQUIRED_TAGS, taskParameters)) {
            return;
        }
        xmlParser.setPath(UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "path"));
        // recursive is not in REQUIRED_TAGS, so it is read and set even when the tag is absent;
        // the parser gets whatever the lookup returns for a missing tag.
        xmlParser.setRecursive(UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "recursive"));
        LogUtil.info("工具调用输出正确: {}", xmlParser.getToolName());
    }
}
