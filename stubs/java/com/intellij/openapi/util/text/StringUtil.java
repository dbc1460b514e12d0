// Stand-in for IntelliJ's text.StringUtil: the string helpers the project calls.
package com.intellij.openapi.util.text;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String getShortName(String fqName) {
        return fqName.substring(fqName.lastIndexOf('.') + 1);
    }
}
