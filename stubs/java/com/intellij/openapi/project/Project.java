// Stand-in for IntelliJ's Project: a project is a folder on disk (see impl.ProjectImpl). Per-project
// services are created lazily, one instance per class, through getService.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.util.messages.MessageBus;

public interface Project extends Disposable {
    String getName();

    String getBasePath();

    boolean isDisposed();

    MessageBus getMessageBus();

    <T> T getService(Class<T> serviceClass);
}
