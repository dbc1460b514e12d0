// Stand-in for IntelliJ's MavenRunner: runs the real mvn with the goals in the working folder, in the
// background; as in the IDE the completion callback runs only when mvn succeeds. The output goes to a
// log file whose path is printed on stderr.
package org.jetbrains.idea.maven.execution;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class MavenRunner {
    public static MavenRunner getInstance(Project project) {
        return project.getService(MavenRunner.class);
    }

    public void run(MavenRunnerParameters parameters, MavenRunnerSettings settings, Runnable onComplete) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                List<String> command = new ArrayList<>();
                // The stub takes mvn from the PATH and ignores the Maven home in
                // MavenGeneralSettings, which IntelliJ's runner would use.
                command.add(System.getProperty("os.name").toLowerCase().contains("win") ? "mvn.cmd" : "mvn");
                command.add("-B");
                if (parameters.getPomFileName() != null && !parameters.getPomFileName().isEmpty()) {
                    command.add("-f");
                    command.add(parameters.getPomFileName());
                }
                if (settings != null && settings.isSkipTests()) {
                    command.add("-DskipTests");
                }
                command.addAll(parameters.getGoals());
                Path log = Files.createTempFile("maven-run", ".log");
                ProcessBuilder builder = new ProcessBuilder(command)
                    .directory(new File(parameters.getWorkingDirPath()))
                    .redirectErrorStream(true)
                    .redirectOutput(log.toFile());
                if (settings != null && !settings.getVmOptions().isEmpty()) {
                    builder.environment().put("MAVEN_OPTS", settings.getVmOptions());
                }
                System.err.println("[maven] " + String.join(" ", command) + " in " + parameters.getWorkingDirPath()
                    + ", log: " + log);
                // The pooled thread blocks until mvn exits, and output goes only to the temp log,
                // not to a run console as in the IDE.
                int exitCode = builder.start().waitFor();
                System.err.println("[maven] exit code " + exitCode);
                if (exitCode == 0 && onComplete != null) {
                    onComplete.run();
                }
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                System.err.println("[maven] run failed: " + e);
            }
        });
    }
}
