// Stand-in for IntelliJ's ApplicationManager: one application object. Its dispatch thread is the AWT event
// thread; waitForIdle lets the host wait until queued UI work and pooled work have ended.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.messages.MessageBus;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ApplicationManager {
    private static final Impl APPLICATION = new Impl();

    public static Application getApplication() {
        return APPLICATION;
    }

    /**
     * Waits until no UI task nor pooled task is queued or running (checked twice in a row), or the timeout.
     */
    public static boolean waitForIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            quiet = APPLICATION.pending.get() == 0 ? quiet + 1 : 0;
            if (quiet >= 3) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** Counts a piece of background work (e.g. a forked process) so that waitForIdle waits for it too. */
    public static void beginWork() {
        APPLICATION.pending.incrementAndGet();
    }

    public static void endWork() {
        APPLICATION.pending.decrementAndGet();
    }

    private static final class Impl implements Application {
        private final AtomicInteger pending = new AtomicInteger();

        private final MessageBus messageBus = new MessageBus();

        private Runnable counted(Runnable runnable) {
            pending.incrementAndGet();
            return () -> {
                try {
                    runnable.run();
                } catch (RuntimeException | Error e) {
                    e.printStackTrace();
                } finally {
                    pending.decrementAndGet();
                }
            };
        }

        @Override
        public void invokeLater(Runnable runnable) {
            EventQueue.invokeLater(counted(runnable));
        }

        @Override
        public void invokeLater(Runnable runnable, ModalityState state) {
            // The modality state is ignored, so the runnable is queued at once; IntelliJ holds it
            // until that modality state allows it.
            invokeLater(runnable);
        }

        @Override
        public void invokeAndWait(Runnable runnable) {
            if (isDispatchThread()) {
                runnable.run();
                return;
            }
            try {
                EventQueue.invokeAndWait(runnable);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new IllegalStateException(e.getCause());
            }
        }

        @Override
        public boolean isDispatchThread() {
            return EventQueue.isDispatchThread();
        }

        @Override
        public void runWriteAction(Runnable action) {
            // Runs inline and takes no write lock, unlike IntelliJ; the read actions below
            // likewise take no read lock.
            action.run();
        }

        @Override
        public <T> T runWriteAction(Computable<T> computation) {
            return computation.compute();
        }

        @Override
        public void runReadAction(Runnable action) {
            action.run();
        }

        @Override
        public <T> T runReadAction(Computable<T> computation) {
            return computation.compute();
        }

        @Override
        public Future<?> executeOnPooledThread(Runnable action) {
            return AppExecutorUtil.getAppExecutorService().submit(counted(action));
        }

        @Override
        public boolean isUnitTestMode() {
            // Always false, even when the host runs tests; IntelliJ returns true under its test
            // framework.
            return false;
        }

        @Override
        public boolean isHeadlessEnvironment() {
            return java.awt.GraphicsEnvironment.isHeadless();
        }

        @Override
        public MessageBus getMessageBus() {
            return messageBus;
        }
    }
}
