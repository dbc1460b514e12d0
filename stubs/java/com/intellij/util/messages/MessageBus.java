// Stand-in for IntelliJ's MessageBus: synchronous publish/subscribe. syncPublisher returns a proxy that
// calls every subscriber of the topic before it returns.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Only handlers subscribed through this bus's own connections receive messages, because this stub
 * has no parent or child buses and no listeners declared in plugin.xml, both of which the IntelliJ
 * MessageBus also delivers to.
 */
public class MessageBus {
    private final Map<Topic<?>, List<Object>> handlers = new ConcurrentHashMap<>();

    public MessageBusConnection connect() {
        return new Connection();
    }

    public MessageBusConnection connect(Disposable parent) {
        Connection connection = new Connection();
        Disposer.register(parent, connection);
        return connection;
    }

    @SuppressWarnings("unchecked")
    public <L> L syncPublisher(Topic<L> topic) {
        Class<L> listenerClass = topic.getListenerClass();
        return (L) Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[] {listenerClass},
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                for (Object handler : new ArrayList<>(handlers.getOrDefault(topic, List.of()))) {
                    try {
                        method.invoke(handler, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
                return null;
            });
    }

    private class Connection implements MessageBusConnection {
        private final List<Object[]> subscriptions = new ArrayList<>();

        @Override
        public <L> void subscribe(Topic<L> topic, L handler) {
            handlers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
            subscriptions.add(new Object[] {topic, handler});
        }

        @Override
        public void disconnect() {
            for (Object[] subscription : subscriptions) {
                List<Object> list = handlers.get((Topic<?>) subscription[0]);
                if (list != null) {
                    list.remove(subscription[1]);
                }
            }
            subscriptions.clear();
        }

        @Override
        public void dispose() {
            disconnect();
        }
    }
}
