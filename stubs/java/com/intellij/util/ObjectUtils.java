// Stand-in for IntelliJ's ObjectUtils: null-defaulting helper.
package com.intellij.util;

public class ObjectUtils {
    public static <T> T notNull(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }
}
