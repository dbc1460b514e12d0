/*
 * Checks that a search-in-files tool call has both path and regex child tags, and copies them onto
 * the shared parser. The optional file_pattern tag is copied only when it has text.
 */
package com.huawei.utcore.java.agent.handler.genarate;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.parser.generate.GenerateXmlParser;
import com.huawei.utcore.java.agent.util.CheckUtils;
import com.huawei.utcore.java.agent.util.UTFixXmlParseUtil;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * Represents the handler of searching in files tool.
 */
public class SearchInFilesHandler implements ToolHandler {
    /**
     * Both tags must be present for the call to be accepted; file_pattern is deliberately not
     * listed, so it stays optional.
     */
    private static final Set<String> REQUIRED_TAGS = Set.of("path", "regex");

    @Override
    public void handle(Element toolCallNode, GenerateXmlParser xmlParser, Map<String, Object> taskParameters) {
        Set<String> childTags = UTFixXmlParseUtil.getTagsName(toolCallNode);
        if (!CheckUtils.checkRequiredTags(childTags, REQUIRED_TAGS, taskParameters)) {
            return;
        }
        String filePattern = UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "file_pattern");
        xmlParser.setPath(UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "path"));
        xmlParser.setRegex(UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "regex"));
        // An empty or null file_pattern leaves the parser's existing file pattern untouched rather
        // than overwriting it.
        if (StringUtils.isNotEmpty(filePattern)) {
            xmlParser.setFilePattern(filePattern);
        }
        LogUtil.info("工具调用输出正确: {}", xmlParser.getToolName());
    }
}
