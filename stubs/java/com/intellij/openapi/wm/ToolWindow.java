// Stand-in for IntelliJ's ToolWindow: a named window with a visibility flag (runs show their window).
package com.intellij.openapi.wm;

/**
 * Keeps only a visibility flag; activate just shows the window and runs the callback, whereas
 * IntelliJ's activate also focuses it.
 */
public class ToolWindow {
    private final String id;

    private volatile boolean visible;

    public ToolWindow(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isVisible() {
        return visible;
    }

    public void show() {
        visible = true;
    }

    public void show(Runnable runnable) {
        show();
        if (runnable != null) {
            runnable.run();
        }
    }

    public void hide() {
        visible = false;
    }

    public void hide(Runnable runnable) {
        hide();
        if (runnable != null) {
            runnable.run();
        }
    }

    public void activate(Runnable runnable) {
        show(runnable);
    }
}
