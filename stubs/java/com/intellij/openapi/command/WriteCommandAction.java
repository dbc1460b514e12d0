// Stand-in for IntelliJ's WriteCommandAction: write commands run inline on the calling thread.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;

/**
 * The project and command name are ignored, and no undoable command or write lock is set up,
 * unlike IntelliJ.
 */
public abstract class WriteCommandAction {
    public static void runWriteCommandAction(Project project, Runnable runnable) {
        runnable.run();
    }

    public static Builder writeCommandAction(Project project) {
        return new Builder();
    }

    public static class Builder {
        public Builder withName(String name) {
            return this;
        }

        public <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
            action.run();
        }

        public <R, E extends Throwable> R compute(ThrowableComputable<R, E> action) throws E {
            return action.compute();
        }
    }
}
