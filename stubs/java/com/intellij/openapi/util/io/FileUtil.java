// Stand-in for IntelliJ's io.FileUtil: the path helpers the project calls.
package com.intellij.openapi.util.io;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FileUtil {
    public static String getRelativePath(String basePath, String filePath, char separator) {
        // Relative inputs resolve against the working directory here, unlike IntelliJ's purely
        // string-based version.
        Path base = Paths.get(basePath).toAbsolutePath().normalize();
        Path file = Paths.get(filePath).toAbsolutePath().normalize();
        if (!base.getRoot().equals(file.getRoot())) {
            return null;
        }
        String relative = base.relativize(file).toString();
        return relative.isEmpty() ? "." : relative.replace(java.io.File.separatorChar, separator);
    }

    public static String toSystemIndependentName(String path) {
        return path.replace('\\', '/');
    }
}
