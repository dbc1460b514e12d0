/*
 * Hides a project's tool window by id, returning silently when the project is null or disposed,
 * the id is null, or the window is absent or already hidden.
 */
package com.huawei.utcore.java.utils;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

/**
 * 界面工具类
 */
public class UIUtils {
    /**
     * 隐藏工具窗口（窗口不存在或已隐藏时不做处理）
     *
     * @param project 项目
     * @param id 工具窗口id，如 "Coverage"、"Run"
     */
    public static void hideToolWindow(Project project, String id) {
        if (project == null || project.isDisposed() || id == null) {
            return;
        }
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(id);
        if (toolWindow != null && toolWindow.isVisible()) {
            toolWindow.hide(null);
        }
    }
}
