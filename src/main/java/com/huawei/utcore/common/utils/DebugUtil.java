package com.huawei.utcore.common.utils;

/**
 * A global debug switch: when it is on, the pre-processors log what they collect.
 */
public final class DebugUtil {
    private static volatile boolean debug;

    private DebugUtil() {
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        DebugUtil.debug = debug;
    }
}
