// Stand-in for IntelliJ's DumbService: indexes are always ready, so everything runs at once.
package com.intellij.openapi.project;

import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableComputable;

public class DumbService {
    public static DumbService getInstance(Project project) {
        return project.getService(DumbService.class);
    }

    public static boolean isDumb(Project project) {
        return false;
    }

    public void runWhenSmart(Runnable runnable) {
        runnable.run();
    }

    /**
     * No read lock is taken here, unlike IntelliJ, which wraps this in a read action.
     */
    public <T> T runReadActionInSmartMode(Computable<T> computable) {
        return computable.compute();
    }

    public <T, E extends Throwable> T computeWithAlternativeResolveEnabled(ThrowableComputable<T, E> computable)
            throws E {
        return computable.compute();
    }
}
