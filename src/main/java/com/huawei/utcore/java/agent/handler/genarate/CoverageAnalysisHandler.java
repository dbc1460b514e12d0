/*
 * Accepts a coverage-analysis tool call without inspecting its arguments; it only logs the
 * parser's current tool name and leaves the parser and task parameters unchanged.
 */
package com.huawei.utcore.java.agent.handler.genarate;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.parser.generate.GenerateXmlParser;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Represents the handler of coverage analysis tool.
 */
public class CoverageAnalysisHandler implements ToolHandler {
    @Override
    public void handle(Element toolCallNode, GenerateXmlParser xmlParser, Map<String, Object> taskParameters) {
        LogUtil.info("工具调用输出正确: {}", xmlParser.getToolName());
    }
}
