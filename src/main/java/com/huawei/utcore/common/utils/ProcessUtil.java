package com.huawei.utcore.common.utils;

import com.intellij.openapi.project.Project;

/**
 * Runs work the caller waits for. Callers read the work's results right after the call, so both
 * forms return only when the work has ended; the work runs on the calling thread (which may be the
 * UI thread or a pooled one), without a read action, so it can take its own read and write actions.
 */
public class ProcessUtil {
    /**
     * Runs the work for the project and returns when it has ended. An exception of the work is logged
     * and does not reach the caller, which then sees what the work produced so far.
     *
     * @param project project the work is for
     * @param runnable the work
     */
    public static void runProcessWithProgressSynchronously(Project project, Runnable runnable) {
        try {
            runnable.run();
        } catch (RuntimeException e) {
            LogUtil.error("process for {} failed", project == null ? "" : project.getName(), e);
        }
    }

    /**
     * Runs the work on the calling thread and returns when it has ended. An exception of the work is
     * logged.
     *
     * @param runnable the work
     */
    public static void runProcess(Runnable runnable) {
        try {
            runnable.run();
        } catch (RuntimeException e) {
            LogUtil.error("process failed", e);
        }
    }
}
