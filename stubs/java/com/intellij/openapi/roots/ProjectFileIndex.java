// Stand-in for IntelliJ's ProjectFileIndex: which root a file belongs to, decided from its path
// (jar roots for jar entries, the modules' output folders for class files, source roots for sources).
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public interface ProjectFileIndex {
    static ProjectFileIndex getInstance(Project project) {
        // A fresh index each call, working from paths on every query, with nothing cached as
        // IntelliJ's index is.
        return new ProjectFileIndex() {
            @Override
            public VirtualFile getClassRootForFile(VirtualFile file) {
                if (file == null) {
                    return null;
                }
                if (file.getFileSystem() instanceof JarFileSystem) {
                    String path = file.getPath();
                    return JarFileSystem.getInstance()
                        .findFileByPath(path.substring(0, path.indexOf(JarFileSystem.JAR_SEPARATOR)) + JarFileSystem.JAR_SEPARATOR);
                }
                Module module = getModuleForFile(file);
                if (module == null) {
                    return null;
                }
                CompilerModuleExtension extension = CompilerModuleExtension.getInstance(module);
                for (VirtualFile output : new VirtualFile[] {extension.getCompilerOutputPath(), extension.getCompilerOutputPathForTests()}) {
                    if (output != null && (file.getPath() + "/").startsWith(output.getPath() + "/")) {
                        return output;
                    }
                }
                return null;
            }

            @Override
            public VirtualFile getSourceRootForFile(VirtualFile file) {
                Module module = getModuleForFile(file);
                if (module == null) {
                    return null;
                }
                for (VirtualFile root : ModuleRootManager.getInstance(module).getSourceRoots(true)) {
                    if ((file.getPath() + "/").startsWith(root.getPath() + "/")) {
                        return root;
                    }
                }
                return null;
            }

            @Override
            public Module getModuleForFile(VirtualFile file) {
                return file == null || file.getFileSystem() instanceof JarFileSystem ? null
                    : ModuleUtil.findModuleForFile(file, project);
            }

            @Override
            public boolean isInTestSourceContent(VirtualFile file) {
                VirtualFile root = getSourceRootForFile(file);
                // Test content is judged only by the root path ending in src/test/java; IntelliJ
                // uses the root's type, so other test roots count as tests there.
                return root != null && root.getPath().endsWith("src/test/java");
            }
        };
    }

    VirtualFile getClassRootForFile(VirtualFile file);

    VirtualFile getSourceRootForFile(VirtualFile file);

    Module getModuleForFile(VirtualFile file);

    boolean isInTestSourceContent(VirtualFile file);

    /** The older accessor of the index. */
    final class SERVICE {
        private SERVICE() {
        }

        public static ProjectFileIndex getInstance(Project project) {
            return ProjectFileIndex.getInstance(project);
        }
    }
}
