package com.huawei.utcore.common.preprocess;

import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.application.ReadAction;

/**
 * Base of the pre-processors: each collects one part of a method's context from the PSI.
 */
public abstract class BasePreProcessor {
    /**
     * Collects this processor's part of the context.
     */
    protected abstract void parse();

    /**
     * Runs {@link #parse()} inside a read action, so it may be called from any thread. A failure is
     * logged and leaves the context as far as it got, so the other processors still run.
     */
    public void readActionParse() {
        try {
            ReadAction.run(this::parse);
        } catch (RuntimeException e) {
            LogUtil.error("{} parse fail", getClass().getSimpleName(), e);
        }
    }
}
