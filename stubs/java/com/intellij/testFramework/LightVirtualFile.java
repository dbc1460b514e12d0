// Stand-in for IntelliJ's LightVirtualFile: an in-memory file with a name and text, not on disk.
package com.intellij.testFramework;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

public class LightVirtualFile extends VirtualFile {
    private byte[] content;

    public LightVirtualFile(String name, CharSequence text) {
        // The file lives on LocalFileSystem here, while IntelliJ's LightVirtualFile has its own
        // in-memory file system.
        super(Paths.get(name), LocalFileSystem.getInstance());
        content = text.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public VirtualFile getParent() {
        return null;
    }

    @Override
    public byte[] contentsToByteArray() {
        return content.clone();
    }

    @Override
    public void setBinaryContent(byte[] bytes) {
        content = bytes.clone();
    }
}
