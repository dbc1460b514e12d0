// Stand-in for IntelliJ's RunContentManager: the run tabs of a project. As in the IDE, a new run of a
// configuration replaces the tab of its previous run.
package com.intellij.execution.ui;

import com.intellij.execution.Executor;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public class RunContentManager {
    private final List<RunContentDescriptor> descriptors = new ArrayList<>();

    public static RunContentManager getInstance(Project project) {
        return project.getService(RunContentManager.class);
    }

    public synchronized List<RunContentDescriptor> getAllDescriptors() {
        return new ArrayList<>(descriptors);
    }

    public synchronized void showRunContent(Executor executor, RunContentDescriptor descriptor) {
        descriptors.removeIf(old -> old.getDisplayName().equals(descriptor.getDisplayName()));
        descriptors.add(descriptor);
    }
}
