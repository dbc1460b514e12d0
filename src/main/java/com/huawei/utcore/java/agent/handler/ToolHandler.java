package com.huawei.utcore.java.agent.handler;

import com.huawei.utcore.java.agent.parser.XmlParser;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Checks the arguments of one fix-flow tool call and fills the parser with them. A failed check
 * puts response_error_scene into taskParameters, and the tool does not run.
 */
public interface ToolHandler {
    /**
     * handle the tool with args.
     *
     * @param toolCallNode   the Xml node presents the tool input
     * @param xmlParser      the parser to fill
     * @param taskParameters the task parameters, receiving errors
     */
    void handle(Element toolCallNode, XmlParser xmlParser, Map<String, Object> taskParameters);
}
