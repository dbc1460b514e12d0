package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.LogUtil;

/**
 * Time trace of a run: each line gives the time since initLogTime and since the previous line.
 */
public class DTLogUtils {
    private static volatile long startTime = System.currentTimeMillis();

    private static volatile long lastTime = startTime;

    /**
     * Starts the trace of a new run.
     */
    public static void initLogTime() {
        startTime = System.currentTimeMillis();
        lastTime = startTime;
        LogUtil.info("[time] start");
    }

    /**
     * Logs the message with the elapsed times. Never throws.
     *
     * @param message what happened
     */
    public static void printTimeLog(String message) {
        try {
            long now = System.currentTimeMillis();
            long sinceLast = now - lastTime;
            lastTime = now;
            LogUtil.info("[time] {} (+{} ms, total {} ms)", message, sinceLast, now - startTime);
        } catch (Exception e) {
            // logging must not break the workflow
        }
    }
}
