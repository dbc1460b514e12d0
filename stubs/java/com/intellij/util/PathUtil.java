// Stand-in for IntelliJ's PathUtil: where a class was loaded from, and the local path of a (jar) file.
package com.intellij.util;

import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

public class PathUtil {
    /** The jar (or classes folder) the class was loaded from. */
    public static String getJarPathForClass(Class<?> aClass) {
        CodeSource source = aClass.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) {
            return null;
        }
        try {
            return new File(source.getLocation().toURI()).getAbsolutePath();
        } catch (URISyntaxException e) {
            return new File(source.getLocation().getPath()).getAbsolutePath();
        }
    }

    /** The local file system path of the file; for a jar root or jar entry, the path of the jar. */
    public static String getLocalPath(VirtualFile file) {
        if (file == null) {
            return null;
        }
        VirtualFile local = VfsUtil.getLocalFile(file);
        return local == null ? null : local.getPath();
    }
}
