// Stand-in for IntelliJ's JarFileSystem: files inside a local .jar, addressed as "/path/to.jar!/entry"
// and read with java.util.zip.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JarFileSystem extends VirtualFileSystem {
    public static final String JAR_SEPARATOR = "!/";

    private static final JarFileSystem INSTANCE = new JarFileSystem();

    private final Map<String, VirtualFile> files = new ConcurrentHashMap<>();

    public static JarFileSystem getInstance() {
        return INSTANCE;
    }

    /** A path "/a/b.jar!/org/x/Y.class" ("/a/b.jar!/" is the jar root); null when absent. */
    @Override
    public VirtualFile findFileByPath(String path) {
        if (path == null) {
            return null;
        }
        int separator = path.indexOf(JAR_SEPARATOR);
        // A path with no "!/" is taken here as the jar's root, unlike IntelliJ's JarFileSystem,
        // which rejects such a path.
        String jar = separator < 0 ? path : path.substring(0, separator);
        String entry = separator < 0 ? "" : path.substring(separator + JAR_SEPARATOR.length());
        Path jarPath = Paths.get(jar).toAbsolutePath().normalize();
        entry = Paths.get("/" + entry).normalize().toString().substring(1).replace('\\', '/');
        if (!Files.isRegularFile(jarPath) || !entryExists(jarPath, entry)) {
            return null;
        }
        String key = jarPath + JAR_SEPARATOR + entry;
        return files.computeIfAbsent(key, k -> new JarEntryFile(jarPath, entryName(k)));
    }

    private static String entryName(String key) {
        return key.substring(key.indexOf(JAR_SEPARATOR) + JAR_SEPARATOR.length());
    }

    public VirtualFile getJarRootForLocalFile(VirtualFile jarFile) {
        return jarFile == null ? null : findFileByPath(jarFile.getPath() + JAR_SEPARATOR);
    }

    /** The local .jar file that holds the entry (or root). */
    public VirtualFile getVirtualFileForJar(VirtualFile entry) {
        if (!(entry instanceof JarEntryFile)) {
            return null;
        }
        return LocalFileSystem.getInstance().findFileByNioFile(((JarEntryFile) entry).jar);
    }

    public VirtualFile getLocalByEntry(VirtualFile entry) {
        return getVirtualFileForJar(entry);
    }

    private static boolean entryExists(Path jar, String entry) {
        if (entry.isEmpty()) {
            return true;
        }
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            if (zip.getEntry(entry) != null || zip.getEntry(entry + "/") != null) {
                return true;
            }
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                if (entries.nextElement().getName().startsWith(entry + "/")) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /** A file or folder inside a jar. */
    private final class JarEntryFile extends VirtualFile {
        private final Path jar;

        private final String entry;

        private JarEntryFile(Path jar, String entry) {
            super(Paths.get(jar + JAR_SEPARATOR + entry), JarFileSystem.this);
            this.jar = jar;
            this.entry = entry;
        }

        @Override
        public String getPath() {
            return jar.toString().replace('\\', '/') + JAR_SEPARATOR + entry;
        }

        @Override
        public String getUrl() {
            return "jar://" + getPath();
        }

        @Override
        public String getName() {
            if (entry.isEmpty()) {
                return jar.getFileName().toString();
            }
            return entry.substring(entry.lastIndexOf('/') + 1);
        }

        @Override
        public boolean exists() {
            return Files.isRegularFile(jar) && entryExists(jar, entry);
        }

        @Override
        public boolean isDirectory() {
            if (entry.isEmpty()) {
                return true;
            }
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                ZipEntry zipEntry = zip.getEntry(entry);
                return zipEntry == null || zipEntry.isDirectory();
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public boolean isWritable() {
            return false;
        }

        @Override
        public VirtualFile getParent() {
            if (entry.isEmpty()) {
                return null;
            }
            int slash = entry.lastIndexOf('/');
            return findFileByPath(jar + JAR_SEPARATOR + (slash < 0 ? "" : entry.substring(0, slash)));
        }

        @Override
        public VirtualFile[] getChildren() {
            String prefix = entry.isEmpty() ? "" : entry + "/";
            java.util.Set<String> names = new java.util.TreeSet<>();
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith(prefix) && name.length() > prefix.length()) {
                        String rest = name.substring(prefix.length());
                        int slash = rest.indexOf('/');
                        names.add(slash < 0 ? rest : rest.substring(0, slash));
                    }
                }
            } catch (IOException e) {
                return new VirtualFile[0];
            }
            return names.stream().map(this::findChild).filter(java.util.Objects::nonNull)
                .toArray(VirtualFile[]::new);
        }

        @Override
        public VirtualFile findChild(String name) {
            return findFileByRelativePath(name);
        }

        @Override
        public VirtualFile findFileByRelativePath(String relativePath) {
            return findFileByPath(jar + JAR_SEPARATOR + (entry.isEmpty() ? "" : entry + "/") + relativePath);
        }

        @Override
        public byte[] contentsToByteArray() throws IOException {
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                ZipEntry zipEntry = zip.getEntry(entry);
                if (zipEntry == null || zipEntry.isDirectory()) {
                    throw new IOException("not a file: " + getPath());
                }
                try (InputStream in = zip.getInputStream(zipEntry)) {
                    return in.readAllBytes();
                }
            }
        }

        @Override
        public long getLength() {
            try {
                return contentsToByteArray().length;
            } catch (IOException e) {
                return 0;
            }
        }

        @Override
        public void setBinaryContent(byte[] content) throws IOException {
            throw new IOException("jar entries are read-only: " + getPath());
        }

        @Override
        public String toString() {
            return getUrl();
        }
    }
}
