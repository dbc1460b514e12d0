/*
 * Checks the lifecycle of CoverageMonitorActivity through the host. Opening the calc project must
 * log a startup_activity_run event that names that class. After quit, the application's scheduled
 * executor must hold as many unfinished tasks as it did before the run, so the activity's polling
 * does not outlive the project.
 */
package com.huawei.utcore.java.plugin.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.intellij.util.concurrency.AppExecutorUtil;

import host.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/** Opening a project runs the startup activity that plugin.xml registers; closing it stops the activity's polling. */
class CoverageMonitorActivityTest {
    @TempDir
    Path dir;

    @Test
    void openingAProjectRunsTheCoverageMonitor() throws Exception {
        List<JSONObject> lines = HostRun.run(HostRun.copyProject("calc", dir), "quit");
        assertTrue(lines.stream().anyMatch(line -> "startup_activity_run".equals(line.getString("event"))
            && CoverageMonitorActivity.class.getName().equals(line.getString("class"))));
    }

    @Test
    void closingTheProjectStopsTheMonitorsPolling() throws Exception {
        // Taken before the run, so tasks already queued by the platform or earlier tests cancel
        // out of the comparison.
        long polling = pendingScheduledTasks();
        HostRun.run(HostRun.copyProject("calc", dir), "quit");
        assertEquals(polling, pendingScheduledTasks());
    }

    /**
     * Counts the queued tasks of the shared scheduled executor that are not yet done; the cast
     * relies on the service being a ScheduledThreadPoolExecutor, whose queue holds the scheduled
     * futures.
     */
    private static long pendingScheduledTasks() {
        return ((ScheduledThreadPoolExecutor) AppExecutorUtil.getAppScheduledExecutorService()).getQueue().stream()
            .filter(task -> !((Future<?>) task).isDone()).count();
    }
}
