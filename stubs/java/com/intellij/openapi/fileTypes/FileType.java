// Stand-in for IntelliJ's FileType, decided by the file's extension.
package com.intellij.openapi.fileTypes;

import java.util.Set;

public interface FileType {
    /**
     * Only these seven extensions count as binary here; IntelliJ asks each registered file type.
     */
    Set<String> BINARY_EXTENSIONS = Set.of("jar", "class", "zip", "png", "jpg", "gif", "ico");

    String getName();

    String getDefaultExtension();

    boolean isBinary();

    static FileType byExtension(String extension) {
        String ext = extension == null ? "" : extension.toLowerCase();
        return new FileType() {
            @Override
            public String getName() {
                return ext.isEmpty() ? "PLAIN_TEXT" : ext.toUpperCase();
            }

            @Override
            public String getDefaultExtension() {
                return ext;
            }

            @Override
            public boolean isBinary() {
                return BINARY_EXTENSIONS.contains(ext);
            }
        };
    }
}
