// Stand-in for IntelliJ's project implementation: a project folder opened by the host. Services are
// created on first use from a public (Project) or no-argument constructor.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBus;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProjectImpl implements Project {
    private final Path baseDir;

    private final MessageBus messageBus = new MessageBus();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private volatile boolean disposed;

    public ProjectImpl(Path baseDir) {
        this.baseDir = baseDir.toAbsolutePath().normalize();
    }

    @Override
    public String getName() {
        return baseDir.getFileName().toString();
    }

    @Override
    public String getBasePath() {
        return baseDir.toString();
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public MessageBus getMessageBus() {
        return messageBus;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        // Any class with a Project or no-argument constructor is built here on first request;
        // IntelliJ builds only registered or @Service services.
        if (service == null) {
            synchronized (services) {
                service = services.get(serviceClass);
                if (service == null) {
                    service = create(serviceClass);
                    services.put(serviceClass, service);
                }
            }
        }
        return (T) service;
    }

    private Object create(Class<?> serviceClass) {
        try {
            for (Constructor<?> constructor : serviceClass.getDeclaredConstructors()) {
                if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == Project.class) {
                    constructor.setAccessible(true);
                    return constructor.newInstance(this);
                }
            }
            Constructor<?> constructor = serviceClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + serviceClass.getName(), e);
        }
    }

    /**
     * Only sets the flag; IntelliJ's disposal also releases the project's services and message
     * bus.
     */
    @Override
    public void dispose() {
        // Disposer.dispose(project) disposes the children registered under the project, then calls this.
        disposed = true;
    }

    @Override
    public String toString() {
        return "Project(" + baseDir + ")";
    }
}
