package com.huawei.utcore.java.agent.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;

import org.jetbrains.idea.maven.execution.MavenRunner;
import org.jetbrains.idea.maven.execution.MavenRunnerParameters;
import org.jetbrains.idea.maven.execution.MavenRunnerSettings;
import org.jetbrains.idea.maven.project.MavenProject;
import org.jetbrains.idea.maven.project.MavenProjectsManager;

public class MavenRunnerUtil {
    /**
     * Scheduled with invokeLater, so this returns before Maven runs. The goals run test-compile,
     * then PIT mutationCoverage, in the given module's Maven project directory with its pom.
     * Without a Maven project for the module nothing runs. The runnable is handed to MavenRunner
     * as the run's completion callback.
     */
    public static void executePitestMutationCoverage(Module module, Runnable runnable) {
        Project project = module.getProject();
        VirtualFile pom = PomUtil.getPomFileByModule(module);
        ApplicationManager.getApplication().invokeLater(() -> {
            MavenProject mavenProject = MavenProjectsManager.getInstance(project).findProject(module);
            if (mavenProject == null || pom == null) {
                return;
            }
            MavenRunnerParameters parameters = new MavenRunnerParameters();
            parameters.setWorkingDirPath(mavenProject.getDirectory());
            parameters.setGoals(Arrays.asList("test-compile", "org.pitest:pitest-maven:mutationCoverage"));
            parameters.setPomFileName(pom.getName());

            MavenRunnerSettings settings = new MavenRunnerSettings();
            MavenRunner mavenRunner = MavenRunner.getInstance(project);
            mavenRunner.run(parameters, settings, runnable);
        });
    }
}
