// Stand-in for IntelliJ's ReadAction: read actions simply run on the calling thread.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;

import java.util.concurrent.Callable;

public abstract class ReadAction {
    /**
     * Takes no read lock, unlike IntelliJ's ReadAction.
     */
    public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
        return action.compute();
    }

    public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
        action.run();
    }

    public static <T> NonBlockingReadAction<T> nonBlocking(Callable<? extends T> task) {
        return new NonBlockingReadAction<>(task);
    }
}
