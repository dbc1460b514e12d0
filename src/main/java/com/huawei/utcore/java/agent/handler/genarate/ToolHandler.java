package com.huawei.utcore.java.agent.handler.genarate;

import com.huawei.utcore.java.agent.parser.generate.GenerateXmlParser;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Represents the handler of a type of tools.
 */
public interface ToolHandler {


    /**
     * handle the tool with args.
     *
     * @param toolCallNode  the Xml node presents the tool input
     * @param xmlParser the parser to parse the tool input
     * @param taskParameters the task parameters
     */
    void handle(Element toolCallNode, GenerateXmlParser xmlParser, Map<String, Object> taskParameters);
}
