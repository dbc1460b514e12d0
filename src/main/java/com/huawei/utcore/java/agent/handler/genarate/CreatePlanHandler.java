/*
 * Checks that a create-plan tool call has a plan child tag and copies that tag's text onto the
 * shared parser, logging the tool name once the plan is stored.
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
 * Represents the handler of creating plan tool.
 */
public class CreatePlanHandler implements ToolHandler {
    private static final Set<String> REQUIRED_TAGS = Set.of("plan");

    @Override
    public void handle(Element toolCallNode, GenerateXmlParser xmlParser, Map<String, Object> taskParameters) {
        Set<String> childTags = UTFixXmlParseUtil.getTagsName(toolCallNode);
        // When the plan tag is missing, the handler stops here, so the parser keeps whatever plan
        // it held before.
        if (!CheckUtils.checkRequiredTags(childTags, REQUIRED_TAGS, taskParameters)) {
            return;
        }
        xmlParser.setPlan(UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "plan"));
        LogUtil.info("工具调用输出正确: {}", xmlParser.getToolName());
    }
}
