// Stand-in for IntelliJ's LocalFileSystem: one VirtualFile object per existing local path.
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalFileSystem extends VirtualFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    private final Map<Path, VirtualFile> files = new ConcurrentHashMap<>();

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    @Override
    public VirtualFile findFileByPath(String path) {
        return path == null ? null : findFileByNioFile(Paths.get(path));
    }

    public VirtualFile findFileByNioFile(Path path) {
        Path normalized = path.toAbsolutePath().normalize();
        if (!Files.exists(normalized)) {
            return null;
        }
        // A deleted path that is created again maps back to the same cached object, which becomes
        // valid again; IntelliJ keeps a deleted file's object invalid.
        return files.computeIfAbsent(normalized, p -> new VirtualFile(p, this));
    }

    public VirtualFile refreshAndFindFileByPath(String path) {
        return findFileByPath(path);
    }

    public VirtualFile findFileByIoFile(java.io.File file) {
        return findFileByNioFile(file.toPath());
    }

    public VirtualFile refreshAndFindFileByIoFile(java.io.File file) {
        return findFileByNioFile(file.toPath());
    }
}
