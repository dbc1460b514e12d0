// Stand-in for IntelliJ's JarRepositoryManager: resolves Maven coordinates with their runtime
// dependencies to jars in the local repository, by running the real mvn (maven-dependency-plugin
// build-classpath on a throw-away pom), which downloads what is missing.
package com.intellij.jarRepository;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.ui.OrderRoot;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.idea.maven.utils.library.RepositoryLibraryProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Unlike IntelliJ, this stub ignores loadSources, loadJavadoc, copyTo and the given repositories.
 * It runs mvn with the user's own Maven settings and returns class roots only, one for each
 * resolved jar that the local file system finds.
 */
public class JarRepositoryManager {
    public static Collection<OrderRoot> loadDependenciesModal(Project project, RepositoryLibraryProperties properties,
            boolean loadSources, boolean loadJavadoc, String copyTo, List<RemoteRepositoryDescription> repositories) {
        List<OrderRoot> roots = new ArrayList<>();
        for (String jar : resolve(properties)) {
            VirtualFile file = LocalFileSystem.getInstance().findFileByPath(jar);
            if (file != null) {
                roots.add(new OrderRoot(file, OrderRootType.CLASSES));
            }
        }
        return roots;
    }

    /** The jar paths of the artifact and its runtime dependencies; empty when mvn cannot resolve them. */
    public static List<String> resolve(RepositoryLibraryProperties properties) {
        List<String> jars = new ArrayList<>();
        if (properties.getVersion() == null || properties.getVersion().isEmpty()) {
            return jars;
        }
        ApplicationManager.beginWork();
        Path dir = null;
        try {
            dir = Files.createTempDirectory("jar-repository");
            String pom = "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion>"
                + "<groupId>resolve</groupId><artifactId>resolve</artifactId><version>1</version>"
                + "<dependencies><dependency><groupId>" + properties.getGroupId() + "</groupId><artifactId>"
                + properties.getArtifactId() + "</artifactId><version>" + properties.getVersion()
                + "</version></dependency></dependencies></project>";
            Files.writeString(dir.resolve("pom.xml"), pom, StandardCharsets.UTF_8);
            Path out = dir.resolve("classpath.txt");
            Process process = new ProcessBuilder("mvn", "-B", "-q",
                "org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath", "-Dmdep.includeScope=runtime",
                "-Dmdep.outputFile=" + out)
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("mvn.log").toFile())
                .start();
            if (!process.waitFor(10, TimeUnit.MINUTES) || process.exitValue() != 0 || !Files.exists(out)) {
                System.err.println("cannot resolve " + properties.getMavenId() + ":\n"
                    + Files.readString(dir.resolve("mvn.log"), StandardCharsets.UTF_8));
                return jars;
            }
            for (String jar : Files.readString(out, StandardCharsets.UTF_8).trim().split(File.pathSeparator)) {
                if (!jar.isBlank()) {
                    jars.add(jar.trim());
                }
            }
        } catch (IOException e) {
            System.err.println("cannot resolve " + properties.getMavenId() + ": " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            deleteQuietly(dir);
            ApplicationManager.endWork();
        }
        return jars;
    }

    private static void deleteQuietly(Path dir) {
        if (dir == null) {
            return;
        }
        try (var files = Files.walk(dir)) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // a temp folder left behind is harmless
        }
    }
}
