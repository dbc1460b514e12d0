// Stand-in for IntelliJ's AppExecutorUtil: the application's shared pooled and scheduled executors
// (daemon threads, so they never keep the host alive).
package com.intellij.util.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public final class AppExecutorUtil {
    private static final ThreadFactory DAEMON = runnable -> {
        Thread thread = new Thread(runnable, "ApplicationPool");
        thread.setDaemon(true);
        return thread;
    };

    private static final ExecutorService POOL = Executors.newCachedThreadPool(DAEMON);

    private static final ScheduledExecutorService SCHEDULED = Executors.newScheduledThreadPool(2, DAEMON);

    private AppExecutorUtil() {
    }

    public static ExecutorService getAppExecutorService() {
        return POOL;
    }

    public static ScheduledExecutorService getAppScheduledExecutorService() {
        return SCHEDULED;
    }
}
