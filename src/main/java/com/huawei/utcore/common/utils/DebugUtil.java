package com.huawei.utcore.common.utils;

/**
 * A global debug switch: when it is on, the pre-processors log what they collect.
 */
public class DebugUtil {
    private static volatile boolean debug;

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        DebugUtil.debug = debug;
    }
}
