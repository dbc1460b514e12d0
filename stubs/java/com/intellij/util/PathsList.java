// Stand-in for IntelliJ's PathsList: an ordered class path without duplicates.
package com.intellij.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PathsList {
    private final List<String> paths = new ArrayList<>();

    public void add(String path) {
        // The string is added as one entry, while IntelliJ splits it on the path separator.
        if (path != null && !paths.contains(path)) {
            paths.add(path);
        }
    }

    public void addFirst(String path) {
        if (path != null) {
            paths.remove(path);
            paths.add(0, path);
        }
    }

    public void addFirst(File file) {
        if (file != null) {
            addFirst(file.getAbsolutePath());
        }
    }

    public List<String> getPathList() {
        return new ArrayList<>(paths);
    }

    public String getPathsString() {
        return String.join(File.pathSeparator, paths);
    }

    @Override
    public String toString() {
        return getPathsString();
    }
}
