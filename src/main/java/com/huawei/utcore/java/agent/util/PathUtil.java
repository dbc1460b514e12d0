package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Paths of source and test files.
 */
public class PathUtil {
    private static final String JAVA_SUFFIX = ".java";

    private static final String TEST_SUFFIX = "Test.java";

    /**
     * The absolute, canonical form of a path given relative to the project root or absolute.
     *
     * @param project the project
     * @param path    the path
     * @return the canonical path (the normalised absolute path when it cannot be canonicalised)
     */
    public static String getAbsolutePath(Project project, String path) {
        String text = path == null ? "" : path.trim();
        Path target = Paths.get(text);
        if (!target.isAbsolute() && project != null && project.getBasePath() != null) {
            target = Paths.get(project.getBasePath()).resolve(text);
        }
        File file = target.toAbsolutePath().normalize().toFile();
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            LogUtil.error("getCanonicalPath error: {}", file, e);
            return file.getPath();
        }
    }

    /**
     * The unit-test path of a source path: "/main/" becomes "/test/" and Foo.java becomes
     * FooTest.java. A path that already names a test only has its folder swapped.
     *
     * @param srcPath source (or test) file path
     * @return test file path
     */
    public static String replacePath(String srcPath) {
        if (srcPath == null) {
            return null;
        }
        String path = srcPath.replace("/main/", "/test/").replace("\\main\\", "\\test\\");
        if (path.endsWith(TEST_SUFFIX) || !path.endsWith(JAVA_SUFFIX)) {
            return path;
        }
        return path.substring(0, path.length() - JAVA_SUFFIX.length()) + TEST_SUFFIX;
    }

    /**
     * Whether the unit-test file of a source file exists.
     *
     * @param srcPath source file path, absolute or relative to the project root
     * @param project the project
     * @return true when the test file is on disk
     */
    public static boolean isUtExists(String srcPath, Project project) {
        if (srcPath == null || srcPath.isBlank()) {
            return false;
        }
        return new File(getAbsolutePath(project, replacePath(srcPath))).isFile();
    }
}
