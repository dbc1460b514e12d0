/*
 * Checks that an output-coverage-improvement-plan tool call carries an improve_test_plan child
 * tag, and stores that tag's text on the shared parser as the improvement plan.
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
 * Represents the handler of outputting coverage improvement plan.
 */
public class OutputCoverageImprovementPlanHandler implements ToolHandler {
    private static final Set<String> REQUIRED_TAGS = Set.of("improve_test_plan");

    @Override
    public void handle(Element toolCallNode, GenerateXmlParser xmlParser, Map<String, Object> taskParameters) {
        Set<String> childTags = UTFixXmlParseUtil.getTagsName(toolCallNode);
        if (!CheckUtils.checkRequiredTags(childTags, REQUIRED_TAGS, taskParameters)) {
            return;
        }
        // This is reached only after the required-tag check passes, so the tag is known to be
        // present, though its text may still be empty.
        xmlParser.setImproveTestPlan(UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "improve_test_plan"));
        LogUtil.info("工具调用输出正确: {}", xmlParser.getToolName());
    }
}
