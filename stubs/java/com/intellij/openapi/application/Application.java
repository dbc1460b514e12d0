// Stand-in for IntelliJ's Application: the UI (dispatch) thread, pooled threads, read/write actions and
// the application message bus.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;
import com.intellij.util.messages.MessageBus;

import java.util.concurrent.Future;

public interface Application {
    void invokeLater(Runnable runnable);

    void invokeLater(Runnable runnable, ModalityState state);

    void invokeAndWait(Runnable runnable);

    boolean isDispatchThread();

    void runWriteAction(Runnable action);

    <T> T runWriteAction(Computable<T> computation);

    void runReadAction(Runnable action);

    <T> T runReadAction(Computable<T> computation);

    Future<?> executeOnPooledThread(Runnable action);

    boolean isUnitTestMode();

    boolean isHeadlessEnvironment();

    MessageBus getMessageBus();
}
