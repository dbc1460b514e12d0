// Stand-in for IntelliJ's VersionComparatorUtil: compares version strings part by part (numbers
// numerically, other parts as text; a missing part counts as lower).
package com.intellij.util.text;

public class VersionComparatorUtil {
    public static int compare(String v1, String v2) {
        String[] a = v1 == null ? new String[0] : v1.split("[.\\-_]");
        String[] b = v2 == null ? new String[0] : v2.split("[.\\-_]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            if (i >= a.length) {
                return -1;
            }
            if (i >= b.length) {
                return 1;
            }
            int result = a[i].matches("\\d+") && b[i].matches("\\d+")
                ? new java.math.BigInteger(a[i]).compareTo(new java.math.BigInteger(b[i]))
                : a[i].compareToIgnoreCase(b[i]);
            if (result != 0) {
                return Integer.signum(result);
            }
        }
        return 0;
    }
}
