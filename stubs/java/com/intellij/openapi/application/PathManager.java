// Stand-in for IntelliJ's PathManager: the "IDE home" is the host's working directory.
package com.intellij.openapi.application;

public final class PathManager {
    public static String getHomePath() {
        return System.getProperty("idea.home.path", System.getProperty("user.dir"));
    }
}
