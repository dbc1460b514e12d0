// Stand-in for IntelliJ's PlatformUtils: which JetBrains IDE runs, from the "idea.platform.prefix"
// system property (absent or "idea"/"Idea" for IntelliJ IDEA, as in the IDE).
package com.intellij.util;

public final class PlatformUtils {
    private PlatformUtils() {
    }

    public static String getPlatformPrefix() {
        return System.getProperty("idea.platform.prefix", "idea");
    }

    public static boolean isIntelliJ() {
        return "idea".equalsIgnoreCase(getPlatformPrefix());
    }
}
