/*
 * Accepts a fix-test-code tool call without reading its arguments; it only logs the parser's tool
 * name and changes nothing else.
 */
package com.huawei.utcore.java.agent.handler.genarate;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.parser.generate.GenerateXmlParser;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Represents the handler of fixing test code tool.
 */
public class FixTestCodeHandler implements ToolHandler {
    @Override
    public void handle(Element toolCallNode, GenerateXmlParser xmlParser, Map<String, Object> taskParameters) {
        LogUtil.info("工具调用输出正确: {}", xmlParser.getToolName());
    }
}
