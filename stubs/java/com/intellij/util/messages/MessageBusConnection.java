// Stand-in for IntelliJ's MessageBusConnection: subscriptions that end together on disconnect.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface MessageBusConnection extends Disposable {
    <L> void subscribe(Topic<L> topic, L handler);

    void disconnect();
}
