// Stand-in for IntelliJ's VirtualFile over java.nio.file.Path. Content is read from disk on each call;
// one object per path comes from LocalFileSystem.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class VirtualFile {
    private final Path path;

    private final VirtualFileSystem fileSystem;

    protected VirtualFile(Path path, VirtualFileSystem fileSystem) {
        this.path = path;
        this.fileSystem = fileSystem;
    }

    public Path toNioPath() {
        return path;
    }

    public String getPath() {
        return path.toString().replace('\\', '/');
    }

    /**
     * Symlinks are not resolved here, unlike IntelliJ, whose canonical path follows them.
     */
    public String getCanonicalPath() {
        return getPath();
    }

    public String getUrl() {
        return "file://" + getPath();
    }

    public String getName() {
        Path name = path.getFileName();
        return name == null ? path.toString() : name.toString();
    }

    public String getNameWithoutExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    public boolean exists() {
        return Files.exists(path);
    }

    public boolean isValid() {
        return exists();
    }

    public boolean isDirectory() {
        return Files.isDirectory(path);
    }

    public boolean isWritable() {
        return Files.isWritable(path);
    }

    public long getLength() {
        try {
            return Files.size(path);
        } catch (IOException e) {
            return 0;
        }
    }

    public long getTimeStamp() {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    public FileType getFileType() {
        return FileType.byExtension(getExtension());
    }

    public VirtualFileSystem getFileSystem() {
        return fileSystem;
    }

    public VirtualFile getParent() {
        Path parent = path.getParent();
        return parent == null ? null : fileSystem.findFileByPath(parent.toString());
    }

    public VirtualFile[] getChildren() {
        if (!isDirectory()) {
            return new VirtualFile[0];
        }
        try (Stream<Path> children = Files.list(path)) {
            return children.sorted().map(child -> fileSystem.findFileByPath(child.toString()))
                .toArray(VirtualFile[]::new);
        } catch (IOException e) {
            return new VirtualFile[0];
        }
    }

    public VirtualFile findChild(String name) {
        return fileSystem.findFileByPath(path.resolve(name).toString());
    }

    public VirtualFile findFileByRelativePath(String relativePath) {
        return fileSystem.findFileByPath(path.resolve(relativePath).toString());
    }

    /**
     * Does nothing in this stub, whereas IntelliJ's refresh brings its cached view of the disk up
     * to date.
     */
    public void refresh(boolean asynchronous, boolean recursive) {
    }

    public byte[] contentsToByteArray() throws IOException {
        return Files.readAllBytes(path);
    }

    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(contentsToByteArray());
    }

    /**
     * Writes straight to disk with no write-action check and no change events, unlike IntelliJ's
     * VirtualFile.
     */
    public void setBinaryContent(byte[] content) throws IOException {
        Files.write(path, content);
    }

    @Override
    public String toString() {
        return "file://" + getPath();
    }
}
