/*
 * Parses the raw XML response held by the parser, finds the tool-call element, and records the
 * tool name and its arguments on the parser and in taskParameters. A String result from parseXml
 * is treated as the error text, and both parse errors and a missing tool node set
 * response_error_scene and list TOOLS under tool_names. On success the element's tag becomes the
 * tool name, and non-empty update_plan and identifier_name values are copied onto the parser. A
 * per-tool handler from ToolArgumentHandlerFactory then fills in the remaining arguments.
 */
package com.huawei.utcore.java.agent.tool.generate;

import com.huawei.utcore.java.agent.handler.genarate.ToolArgumentHandlerFactory;
import com.huawei.utcore.java.agent.handler.genarate.ToolHandler;
import com.huawei.utcore.java.agent.util.UTFixXmlParseUtil;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlAnalyzeTool extends GenerateAbstractTool {
    @Override
    public Map<String, Object> execute() {
        Object xmlParseResult = UTFixXmlParseUtil.parseXml(xmlParser.getXmlText());

        // A String result is taken as the parser's error text and passed on in error_msg.
        if (xmlParseResult instanceof String) {
            taskParameters.put("response_error_scene", "invalid_xml");
            taskParameters.put("tool_names", TOOLS);
            taskParameters.put("error_msg", String.valueOf(xmlParseResult));
            return taskParameters;
        }

        Optional<Element> optionalElement;
        if (xmlParseResult instanceof Document) {
            Document root = (Document) xmlParseResult;
            optionalElement = UTFixXmlParseUtil.parseToolNode(root);
            if (optionalElement.isEmpty()) {
                taskParameters.put("response_error_scene", "invalid_tool_call");
                taskParameters.put("tool_names", TOOLS);
                return taskParameters;
            }
            Element element = optionalElement.get();
            // The tool is identified by the element's tag, so an element tagged read_file gives
            // the tool name read_file.
            String toolName = element.getTagName();
            taskParameters.put("tool_name", toolName);
            xmlParser.setToolName(toolName);

            String updatePlan = UTFixXmlParseUtil.getElementsByTagName(element, "update_plan");
            // An empty or missing value leaves any earlier value on the parser unchanged.
            if (StringUtils.isNotEmpty(updatePlan)) {
                xmlParser.setUpdatePlan(updatePlan);
            }
            String identifier = UTFixXmlParseUtil.getElementsByTagName(element, "identifier_name");
            if (StringUtils.isNotEmpty(identifier)) {
                xmlParser.setIdentifierName(identifier);
            }
            ToolArgumentHandlerFactory factory = new ToolArgumentHandlerFactory();
            Optional<ToolHandler> handler = factory.getHandler(xmlParser.getToolName());
            // A name with no handler is not rejected here; it is recorded, but no further
            // arguments are extracted.
            handler.ifPresent(toolHandler -> toolHandler.handle(element, xmlParser, taskParameters));

        } else {
            // Any other result type is reported as invalid XML with a fixed message.
            taskParameters.put("response_error_scene", "invalid_xml");
            taskParameters.put("tool_names", TOOLS);
            taskParameters.put("error_msg", "XML解析失败");
            return taskParameters;
        }
        return taskParameters;
    }
}
