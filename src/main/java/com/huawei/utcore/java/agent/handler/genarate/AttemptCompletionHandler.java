/*
 * Accepts an attempt-completion tool call without reading any child tags or changing the parser or
 * task parameters; it only logs the parser's current tool name.
 */
package com.huawei.utcore.java.agent.handler.genarate;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.parser.generate.GenerateXmlParser;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Represents the handler of attempt completion tool.
 */
public class AttemptCompletionHandler implements ToolHandler {
    @Override
    public void handle(Element toolCallNode, GenerateXmlParser xmlParser, Map<String, Object> taskParameters) {
        LogUtil.info("工具调用输出正确: {}", xmlParser.getToolName());
    }
}
