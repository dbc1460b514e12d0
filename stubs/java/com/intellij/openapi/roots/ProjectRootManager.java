// Stand-in for IntelliJ's ProjectRootManager: the project JDK is the JDK the host runs on (JAVA_HOME
// when set, else java.home); content roots are the modules' folders.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ProjectRootManager {
    private final Project project;

    public ProjectRootManager(Project project) {
        this.project = project;
    }

    public static ProjectRootManager getInstance(Project project) {
        return project.getService(ProjectRootManager.class);
    }

    /**
     * Always returns an Sdk built from the host's JDK (JAVA_HOME when it names a folder, else
     * java.home), unlike IntelliJ, where this is the project's configured SDK and can be null.
     */
    public Sdk getProjectSdk() {
        String env = System.getenv("JAVA_HOME");
        Path home = env != null && Files.isDirectory(Paths.get(env)) ? Paths.get(env) : Paths.get(System.getProperty("java.home"));
        String version = readVersion(home);
        return new Sdk() {
            @Override
            public String getName() {
                return version;
            }

            @Override
            public String getVersionString() {
                return "java version \"" + version + "\"";
            }

            @Override
            public String getHomePath() {
                return home.toString().replace('\\', '/');
            }
        };
    }

    /** JAVA_VERSION from the JDK's release file, else the running JVM's version. */
    private static String readVersion(Path home) {
        try {
            for (String line : Files.readAllLines(home.resolve("release"))) {
                if (line.startsWith("JAVA_VERSION=")) {
                    return line.substring("JAVA_VERSION=".length()).replace("\"", "").trim();
                }
            }
        } catch (Exception e) {
            // no release file: fall back to the running JVM
        }
        return System.getProperty("java.version");
    }

    public VirtualFile[] getContentRoots() {
        List<VirtualFile> roots = new ArrayList<>();
        for (Module module : ModuleManager.getInstance(project).getModules()) {
            for (VirtualFile root : ModuleRootManager.getInstance(module).getContentRoots()) {
                if (root != null) {
                    roots.add(root);
                }
            }
        }
        return roots.toArray(new VirtualFile[0]);
    }

    public ProjectFileIndex getFileIndex() {
        return ProjectFileIndex.getInstance(project);
    }
}
