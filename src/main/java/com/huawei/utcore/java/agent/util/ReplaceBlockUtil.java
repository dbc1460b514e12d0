package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.java.agent.bean.ReplaceBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * Search/replace edits of a file text.
 */
public class ReplaceBlockUtil {
    private static final String SEARCH_MARKER = "<<<<<<< SEARCH";

    private static final String SEPARATOR = "=======";

    private static final String REPLACE_MARKER = ">>>>>>> REPLACE";

    /**
     * Applies the model's edit list ({"changes":[{"search":..,"replace":..}, ...]}, a bare array
     * or the bare objects) to the file text, in order. An empty search appends the replacement.
     *
     * @param changesJson the edits
     * @param fileContent the whole file text
     * @return the new file text
     * @throws IllegalArgumentException when the edits are malformed or a search text is not found
     */
    public static String getChangeContent(String changesJson, String fileContent) {
        String content = fileContent == null ? "" : fileContent;
        for (JSONObject change : parseChanges(changesJson)) {
            String search = change.getString("search");
            String replace = change.getString("replace");
            replace = replace == null ? "" : replace;
            if (search == null || search.isEmpty()) {
                content = content.isEmpty() || content.endsWith("\n") ? content + replace : content + "\n" + replace;
                continue;
            }
            content = replaceOnce(content, search, replace);
        }
        return content;
    }

    /**
     * Splits a SEARCH/REPLACE block. The markers may stand on their own lines or be glued to the
     * text.
     *
     * @param diff the block
     * @return search and replace texts ("" when a part is absent)
     */
    public static ReplaceBlock parseDiffBlocksReplace(String diff) {
        if (diff == null) {
            return new ReplaceBlock("", "");
        }
        int start = diff.indexOf(SEARCH_MARKER);
        int end = diff.lastIndexOf(REPLACE_MARKER);
        String body = diff.substring(start < 0 ? 0 : start + SEARCH_MARKER.length(), end < 0 ? diff.length() : end);
        // Markers on their own lines bring line breaks that belong to them, not to the texts.
        boolean lined = body.startsWith("\n") || body.startsWith("\r\n");
        List<Integer> separators = new ArrayList<>();
        for (int i = body.indexOf(SEPARATOR); i >= 0; i = body.indexOf(SEPARATOR, i + SEPARATOR.length())) {
            separators.add(i);
        }
        if (separators.isEmpty()) {
            return new ReplaceBlock(stripBreaks(body, lined), "");
        }
        // Both sides hold nearly the same file, so a separator-like line inside the code shows up
        // on both sides: the middle occurrence is the real one.
        int at = separators.get((separators.size() - 1) / 2);
        return new ReplaceBlock(stripBreaks(body.substring(0, at), lined),
                stripBreaks(body.substring(at + SEPARATOR.length()), lined));
    }

    private static List<JSONObject> parseChanges(String changesJson) {
        if (changesJson == null || changesJson.isBlank()) {
            throw new IllegalArgumentException("no changes");
        }
        String text = changesJson.trim();
        JSONArray array;
        if (text.startsWith("{") && text.contains("\"changes\"")) {
            array = JSON.parseObject(text).getJSONArray("changes");
        } else if (text.startsWith("[")) {
            array = JSON.parseArray(text);
        } else {
            array = JSON.parseArray("[" + text + "]");
        }
        if (array == null) {
            throw new IllegalArgumentException("no changes");
        }
        List<JSONObject> changes = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            changes.add(array.getJSONObject(i));
        }
        return changes;
    }

    private static String replaceOnce(String content, String search, String replace) {
        int index = content.indexOf(search);
        if (index >= 0) {
            return content.substring(0, index) + replace + content.substring(index + search.length());
        }
        // Tolerate different indentation and line breaks: match line by line on trimmed text.
        String[] lines = content.split("\n", -1);
        String[] wanted = search.trim().split("\r?\n");
        for (int i = 0; i + wanted.length <= lines.length; i++) {
            boolean same = true;
            for (int j = 0; j < wanted.length && same; j++) {
                same = lines[i + j].trim().equals(wanted[j].trim());
            }
            if (same) {
                StringBuilder out = new StringBuilder();
                for (int j = 0; j < i; j++) {
                    out.append(lines[j]).append('\n');
                }
                out.append(replace);
                int after = i + wanted.length;
                if (after < lines.length) {
                    out.append(replace.endsWith("\n") ? "" : "\n");
                    out.append(String.join("\n", java.util.Arrays.copyOfRange(lines, after, lines.length)));
                }
                return out.toString();
            }
        }
        throw new IllegalArgumentException("search text not found: " + search);
    }

    private static String stripBreaks(String text, boolean lined) {
        String result = text;
        if (!lined) {
            return result;
        }
        if (result.startsWith("\r\n")) {
            result = result.substring(2);
        } else if (result.startsWith("\n")) {
            result = result.substring(1);
        }
        if (result.endsWith("\r\n")) {
            result = result.substring(0, result.length() - 2);
        } else if (result.endsWith("\n")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
