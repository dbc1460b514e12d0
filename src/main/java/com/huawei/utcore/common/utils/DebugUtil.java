/*
 * Keeps one process-wide debug flag, volatile so other threads see its latest value.
 */
package com.huawei.utcore.common.utils;

/**
 * A global debug switch.
 */
public class DebugUtil {
    private static volatile boolean debug;

    public static void setDebug(boolean debug) {
        DebugUtil.debug = debug;
    }
}
