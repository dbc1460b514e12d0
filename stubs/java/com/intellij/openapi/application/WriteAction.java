// Stand-in for IntelliJ's WriteAction: write actions simply run on the calling thread.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;

public abstract class WriteAction {
    public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
        return action.compute();
    }

    public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
        action.run();
    }
}
