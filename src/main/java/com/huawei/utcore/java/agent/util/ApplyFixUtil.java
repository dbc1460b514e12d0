package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.java.agent.tool.RepairAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Applies repair actions to a file text. All line numbers refer to the text as given, so the
 * actions are applied from the bottom of the file upwards. The input is never modified; the same
 * input always gives the same output.
 */
public class ApplyFixUtil {
    /**
     * Applies the actions to the content.
     *
     * @param content       the un-numbered file text
     * @param repairActions the actions, line numbers relative to content
     * @return the new text
     * @throws IllegalArgumentException when an action is out of range or two actions overlap
     */
    public static String applyFix(String content, List<RepairAction> repairActions) {
        if (content == null) {
            content = "";
        }
        if (repairActions == null || repairActions.isEmpty()) {
            return content;
        }
        String lineBreak = content.contains("\r\n") ? "\r\n" : "\n";
        boolean endsWithBreak = content.endsWith(lineBreak);
        String body = endsWithBreak ? content.substring(0, content.length() - lineBreak.length()) : content;
        List<String> lines = body.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(body.split(lineBreak, -1)));
        int lineCount = lines.size();

        List<RepairAction> sorted = new ArrayList<>(repairActions);
        // Bottom-up, and for the same start line an insert goes after a replace/delete of that line.
        sorted.sort(Comparator.comparingInt(RepairAction::getStartLine).reversed()
                .thenComparing(action -> RepairAction.INSERT.equals(normalize(action.getOperation())) ? 1 : 0));
        int lowestTouched = Integer.MAX_VALUE;
        for (RepairAction action : sorted) {
            String operation = normalize(action.getOperation());
            int start = action.getStartLine();
            int end = RepairAction.INSERT.equals(operation) ? start - 1 : Math.max(action.getEndLine(), start);
            if (start < 1 || (RepairAction.INSERT.equals(operation) ? start > lineCount + 1 : end > lineCount)) {
                throw new IllegalArgumentException("repair action out of range: " + start + "-" + end
                        + " (file has " + lineCount + " lines)");
            }
            if (end >= lowestTouched) {
                throw new IllegalArgumentException("repair actions overlap at line " + start);
            }
            List<String> newLines = splitCode(action.getCode(), lineBreak);
            if (RepairAction.INSERT.equals(operation)) {
                lines.addAll(start - 1, newLines);
            } else {
                List<String> target = lines.subList(start - 1, end);
                target.clear();
                if (!RepairAction.DELETE.equals(operation)) {
                    target.addAll(newLines);
                }
            }
            lowestTouched = start;
        }
        String result = String.join(lineBreak, lines);
        return endsWithBreak ? result + lineBreak : result;
    }

    private static String normalize(String operation) {
        return operation == null ? RepairAction.REPLACE : operation.trim().toLowerCase();
    }

    private static List<String> splitCode(String code, String lineBreak) {
        if (code == null || code.isEmpty()) {
            return new ArrayList<>();
        }
        String text = code.replace("\r\n", "\n");
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        return new ArrayList<>(Arrays.asList(text.split("\n", -1)));
    }
}
