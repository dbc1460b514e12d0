// Stand-in for IntelliJ's MavenProjectsManager: the project's Maven projects are the modules' pom.xml
// files. A forced update re-reads them (the modules' libraries are resolved again on next use) and then
// tells the listeners that the import completed.
package org.jetbrains.idea.maven.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

public class MavenProjectsManager {
    private final Project project;

    private final MavenGeneralSettings generalSettings = new MavenGeneralSettings();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public MavenProjectsManager(Project project) {
        this.project = project;
    }

    public static MavenProjectsManager getInstance(Project project) {
        return project.getService(MavenProjectsManager.class);
    }

    public List<MavenProject> getProjects() {
        List<MavenProject> projects = new ArrayList<>();
        for (Module module : ModuleManager.getInstance(project).getModules()) {
            MavenProject mavenProject = findProject(module);
            if (mavenProject != null) {
                projects.add(mavenProject);
            }
        }
        return projects;
    }

    /** The Maven project of the module, or null when its folder has no pom.xml. */
    public MavenProject findProject(Module module) {
        if (module == null) {
            return null;
        }
        VirtualFile pom = LocalFileSystem.getInstance().findFileByNioFile(module.getModuleNioDir().resolve("pom.xml"));
        return pom == null ? null : new MavenProject(pom);
    }

    public boolean isMavenizedProject() {
        return !getProjects().isEmpty();
    }

    public MavenGeneralSettings getGeneralSettings() {
        return generalSettings;
    }

    public void addManagerListener(Listener listener, Disposable parentDisposable) {
        listeners.add(listener);
        Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }

    /** Re-reads the given poms and fires projectImportCompleted on the listeners. */
    public CompletableFuture<Void> forceUpdateProjects(Collection<MavenProject> projects) {
        for (MavenProject mavenProject : projects) {
            if (mavenProject == null || !mavenProject.getFile().exists()) {
                throw new IllegalArgumentException("no pom to update: " + mavenProject);
            }
            for (Module module : ModuleManager.getInstance(project).getModules()) {
                if (mavenProject.getFile().toNioPath().getParent().equals(module.getModuleNioDir().toAbsolutePath().normalize())) {
                    ModuleRootManager.getInstance(module).dropLibraries();
                }
            }
        }
        for (Listener listener : listeners) {
            listener.projectImportCompleted();
        }
        return CompletableFuture.completedFuture(null);
    }

    /** Told about the project's Maven imports. */
    public interface Listener {
        default void activated() {
        }

        default void importAndResolveScheduled() {
        }

        default void projectImportCompleted() {
        }
    }
}
