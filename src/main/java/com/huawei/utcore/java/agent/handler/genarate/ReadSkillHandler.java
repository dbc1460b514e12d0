/*
 * Validates a read-skill tool call. A skill_name child tag must be present, and its value must be
 * one of a fixed set of known skills before it is stored on the shared parser. An unknown name is
 * reported through taskParameters as an error scene instead.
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
 * Represents the handler of reading skill tool.
 */
public class ReadSkillHandler implements ToolHandler {
    private static final Set<String> REQUIRED_TAGS = Set.of("skill_name");
    /**
     * This is the closed list of accepted skill names; the match is exact and case-sensitive.
     */
    private static final Set<String> SKILL_NAMES = Set.of(
            "plan_and_write_test_code",
            "ut_fix",
            "java_coverage_improvement"
    );

    @Override
    public void handle(Element toolCallNode, GenerateXmlParser xmlParser, Map<String, Object> taskParameters) {
        Set<String> childTags = UTFixXmlParseUtil.getTagsName(toolCallNode);
        if (!CheckUtils.checkRequiredTags(childTags, REQUIRED_TAGS, taskParameters)) {
            return;
        }

        String skillName = UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "skill_name");
        // For example, "UT_FIX" or "ut_fix " fails here, because Set.contains compares whole
        // strings exactly.
        if (!SKILL_NAMES.contains(skillName)) {
            taskParameters.put("response_error_scene", "read_skill_name_not_existed");
            return;
        }

        xmlParser.setSkillName(skillName);
        LogUtil.info("工具调用输出正确: {}", xmlParser.getToolName());
    }
}
