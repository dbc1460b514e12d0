// Stand-in for IntelliJ's NonBlockingReadAction: computes a value on an executor, then hands it to a
// consumer on the UI thread.
package com.intellij.openapi.application;

import com.intellij.util.concurrency.AppExecutorUtil;
import org.jetbrains.concurrency.CancellablePromise;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class NonBlockingReadAction<T> {
    private final Callable<? extends T> computation;

    private Consumer<? super T> uiConsumer;

    NonBlockingReadAction(Callable<? extends T> computation) {
        this.computation = computation;
    }

    public NonBlockingReadAction<T> finishOnUiThread(ModalityState state, Consumer<? super T> consumer) {
        // The modality state is ignored; the consumer later runs through invokeLater.
        this.uiConsumer = consumer;
        return this;
    }

    public CancellablePromise<T> submit(Executor executor) {
        CompletableFuture<T> future = new CompletableFuture<>();
        ApplicationManager.beginWork();
        Runnable task = () -> {
            try {
                // Runs once with no read lock; IntelliJ cancels and restarts a non-blocking read
                // action when a write action intervenes.
                T value = computation.call();
                if (uiConsumer != null) {
                    ApplicationManager.getApplication().invokeLater(() -> {
                        uiConsumer.accept(value);
                        future.complete(value);
                    });
                } else {
                    future.complete(value);
                }
            } catch (Throwable e) {
                future.completeExceptionally(e);
            } finally {
                ApplicationManager.endWork();
            }
        };
        try {
            (executor == null ? AppExecutorUtil.getAppExecutorService() : executor).execute(task);
        } catch (RuntimeException e) {
            ApplicationManager.endWork();
            throw e;
        }
        return new CancellablePromise<>(future);
    }
}
