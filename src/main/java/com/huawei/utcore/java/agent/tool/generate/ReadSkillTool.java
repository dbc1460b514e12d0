/*
 * Answers a read_skill call by loading a skill text bundled on the classpath. It puts the
 * requested name, the text and a result scene into taskParameters; a bad name and a missing
 * resource both give the not-existed scene with null content.
 */
package com.huawei.utcore.java.agent.tool.generate;

import com.huawei.utcore.common.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * read_skill: the text of a skill shipped with the plug-in (resource skills/NAME/SKILL.md).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ReadSkillTool extends GenerateAbstractTool {
    /**
     * The leading slash makes the lookup start at the classpath root, not at this class's package.
     */
    private static final String SKILL_RESOURCE = "/skills/%s/SKILL.md";

    @Override
    public Map<String, Object> execute() {
        String skillName = xmlParser.getSkillName();
        taskParameters.put("skill_name", skillName);
        String content = readSkill(skillName);
        // Null covers an invalid name, a missing resource and a read failure alike.
        if (content == null) {
            taskParameters.put("skill_content", null);
            taskParameters.put("tool_result_scene", "read_skill_name_not_existed");
            return taskParameters;
        }
        taskParameters.put("skill_content", content);
        taskParameters.put("tool_result_scene", "read_skill_success");
        return taskParameters;
    }

    private static String readSkill(String skillName) {
        // Only lowercase letters and underscores pass, so the name cannot add path parts such as
        // "../" or "/" to the resource path.
        if (skillName == null || !skillName.matches("[a-z_]+")) {
            return null;
        }
        try (InputStream stream = ReadSkillTool.class.getResourceAsStream(String.format(SKILL_RESOURCE, skillName))) {
            // getResourceAsStream gives null when no such resource exists.
            return stream == null ? null : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.error("read skill error: {}", skillName, e);
            return null;
        }
    }
}
