/*
 * Validates a context-retrieve tool call and stores its identifier on the shared parser. The call
 * must carry an identifier_name child tag. The value is then passed through isCorrect and set on
 * the parser. A value that isCorrect rejects is instead written into taskParameters as an error
 * scene, together with the offending name.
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
 * Represents the handler of retrieving source code content.
 */
public class ContextRetrieveHandler implements ToolHandler {
    /**
     * These are the child tags that CheckUtils.checkRequiredTags must find before any value is
     * read from the node.
     */
    private static final Set<String> REQUIRED_TAGS = Set.of("identifier_name");

    @Override
    public void handle(Element toolCallNode, GenerateXmlParser xmlParser, Map<String, Object> taskParameters) {
        Set<String> childTags = UTFixXmlParseUtil.getTagsName(toolCallNode);
        // taskParameters is handed to the check, and on failure the handler returns without
        // touching the parser.
        if (!CheckUtils.checkRequiredTags(childTags, REQUIRED_TAGS, taskParameters)) {
            return;
        }

        String identifierName = UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "identifier_name");
        if (!isCorrect(identifierName)) {
            taskParameters.put("response_error_scene", "context_retrieve_invalid_identifier");
            taskParameters.put("identifier_name", identifierName);
            return;
        }

        xmlParser.setIdentifierName(identifierName);
        LogUtil.info("工具调用输出正确: {}", xmlParser.getToolName());
    }

    private boolean isCorrect(String identifierName) {
        // every identifier name is currently accepted
        return true;
    }
}
