/*
 * Checks that a read-file tool call has a path child tag and stores that path on the shared
 * parser; the factory uses it for both local and non-local reads.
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
 * Represents the handler of reading file tool.
 */
public class ReadFileHandler implements ToolHandler {
    private static final Set<String> REQUIRED_TAGS = Set.of("path");

    @Override
    public void handle(Element toolCallNode, GenerateXmlParser xmlParser, Map<String, Object> taskParameters) {
        Set<String> childTags = UTFixXmlParseUtil.getTagsName(toolCallNode);
        if (!CheckUtils.checkRequiredTags(childTags, REQUIRED_TAGS, taskParameters)) {
            return;
        }
        // The path is stored exactly as written in the tag. Unlike the write handler, it is not
        // made absolute or slash-normalized.
        xmlParser.setPath(UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "path"));
        LogUtil.info("工具调用输出正确: {}", xmlParser.getToolName());
    }
}
