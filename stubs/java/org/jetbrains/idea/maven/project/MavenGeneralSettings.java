// Stand-in for IntelliJ's MavenGeneralSettings: the Maven home (MAVEN_HOME or M2_HOME, else the install
// that `mvn` on the PATH belongs to) and the user settings file ("" for Maven's default).
package org.jetbrains.idea.maven.project;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MavenGeneralSettings {
    private String mavenHome;

    private String userSettingsFile = "";

    public String getMavenHome() {
        // The stub looks up an unset home from MAVEN_HOME, M2_HOME or the PATH once and caches it,
        // unlike IntelliJ, which defaults to its bundled Maven.
        if (mavenHome == null) {
            mavenHome = findMavenHome();
        }
        return mavenHome;
    }

    public void setMavenHome(String mavenHome) {
        this.mavenHome = mavenHome;
    }

    public String getUserSettingsFile() {
        return userSettingsFile;
    }

    public void setUserSettingsFile(String userSettingsFile) {
        this.userSettingsFile = userSettingsFile == null ? "" : userSettingsFile;
    }

    private static String findMavenHome() {
        for (String variable : new String[] {"MAVEN_HOME", "M2_HOME"}) {
            String value = System.getenv(variable);
            if (value != null && Files.isDirectory(Paths.get(value))) {
                return value;
            }
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                for (String name : new String[] {"mvn", "mvn.cmd"}) {
                    Path mvn = Paths.get(dir, name);
                    if (Files.isRegularFile(mvn)) {
                        try {
                            // <home>/bin/mvn, possibly behind a symbolic link
                            Path home = mvn.toRealPath().getParent().getParent();
                            return home == null ? "" : home.toString();
                        } catch (java.io.IOException e) {
                            return "";
                        }
                    }
                }
            }
        }
        return "";
    }
}
