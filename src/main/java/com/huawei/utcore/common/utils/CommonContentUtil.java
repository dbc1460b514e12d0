package com.huawei.utcore.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Line handling of plain text.
 */
public class CommonContentUtil {
    /**
     * The line break the text uses: "\r\n" when it has one, else "\r" when it has one, else "\n".
     *
     * @param text the text, may be null
     * @return the line break
     */
    public static String getLineBreak(String text) {
        if (text != null) {
            if (text.contains("\r\n")) {
                return "\r\n";
            }
            if (text.contains("\r")) {
                return "\r";
            }
        }
        return "\n";
    }

    /**
     * Splits the text into its lines at "\r\n", "\n" or "\r", keeping empty lines (a trailing line
     * break gives a last empty line), so that index i is the 0-based line i.
     *
     * @param text the text, may be null
     * @return the lines; an empty list for null
     */
    public static List<String> getLines(String text) {
        List<String> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }
        int start = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                lines.add(text.substring(start, i));
                if (c == '\r' && i + 1 < length && text.charAt(i + 1) == '\n') {
                    i++;
                }
                start = i + 1;
            }
        }
        lines.add(text.substring(start));
        return lines;
    }
}
