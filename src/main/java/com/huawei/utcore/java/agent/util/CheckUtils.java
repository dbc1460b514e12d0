package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.java.agent.constant.Constant;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kotlin.Pair;

/**
 * Checks of the child tags of a tool call.
 */
public class CheckUtils {
    /**
     * Whether every required tag is present. When some are missing, the error scene
     * invalid_tool_label and the missing names (comma separated) go into taskParameters.
     *
     * @param childTags      the tags present
     * @param requiredTags   the tags the tool needs
     * @param taskParameters receives the error
     * @return true when all are present
     */
    public static boolean checkRequiredTags(Set<String> childTags, Set<String> requiredTags,
            Map<String, Object> taskParameters) {
        Pair<String, Set<String>> result = checkRequiredTag(childTags, requiredTags);
        if (Constant.MISSING.equals(result.getFirst())) {
            taskParameters.put("response_error_scene", "invalid_tool_label");
            taskParameters.put("missing_label_names", String.join(",", result.getSecond()));
            return false;
        }
        return true;
    }

    /**
     * Compares the tags present with the required ones.
     *
     * @param tags         the tags present
     * @param requiredTags the tags needed
     * @return (missing, missing tags) when some are absent, else (extra, other tags) when there are
     *         more, else (match, empty set)
     */
    public static Pair<String, Set<String>> checkRequiredTag(Set<String> tags, Set<String> requiredTags) {
        Set<String> missing = new TreeSet<>(requiredTags);
        if (tags != null) {
            missing.removeAll(tags);
        }
        if (!missing.isEmpty()) {
            return new Pair<>(Constant.MISSING, missing);
        }
        Set<String> extra = new TreeSet<>(tags);
        extra.removeAll(requiredTags);
        if (!extra.isEmpty()) {
            return new Pair<>(Constant.EXTRA, extra);
        }
        return new Pair<>(Constant.MATCH, extra);
    }
}
