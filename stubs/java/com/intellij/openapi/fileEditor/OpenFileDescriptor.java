// Stand-in for IntelliJ's OpenFileDescriptor: a place in a file (offset) to open and scroll to.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class OpenFileDescriptor {
    private final Project project;

    private final VirtualFile file;

    private final int offset;

    public OpenFileDescriptor(Project project, VirtualFile file, int offset) {
        this.project = project;
        this.file = file;
        this.offset = offset;
    }

    public OpenFileDescriptor(Project project, VirtualFile file) {
        this(project, file, -1);
    }

    public Project getProject() {
        return project;
    }

    public VirtualFile getFile() {
        return file;
    }

    public int getOffset() {
        return offset;
    }

    /** Opens the file in an editor of the project and moves its caret to the offset. */
    public void navigate(boolean requestFocus) {
        FileEditorManager.getInstance(project).openTextEditor(this, requestFocus);
    }
}
