// Stand-in for IntelliJ's CancellablePromise: a result that arrives later and may be cancelled.
package org.jetbrains.concurrency;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This stub is a class that wraps a CompletableFuture, unlike IntelliJ, where CancellablePromise
 * is an interface extending Promise and Future.
 */
public class CancellablePromise<T> implements Future<T> {
    private final CompletableFuture<T> future;

    public CancellablePromise(CompletableFuture<T> future) {
        this.future = future;
    }

    public void cancel() {
        future.cancel(false);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }
}
