// Stand-in for IntelliJ's ToolWindowManager: the project's tool windows by id ("Run", "Coverage", ...),
// created on first request, hidden until a run shows them.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ToolWindowManager {
    private final Map<String, ToolWindow> windows = new ConcurrentHashMap<>();

    public static ToolWindowManager getInstance(Project project) {
        return project.getService(ToolWindowManager.class);
    }

    public ToolWindow getToolWindow(String id) {
        return id == null ? null : windows.computeIfAbsent(id, ToolWindow::new);
    }
}
