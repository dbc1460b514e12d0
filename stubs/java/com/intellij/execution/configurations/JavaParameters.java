// Stand-in for IntelliJ's JavaParameters: JDK, class path, main class and parameters of a Java process.
// configureByModule gives a Maven module's class path: target/test-classes, target/classes, then its
// resolved library jars (ModuleRootManager); the JDK is JAVA_HOME, else the JDK the host runs on.
package com.intellij.execution.configurations;

import com.intellij.execution.CantRunException;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.util.PathsList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class JavaParameters {
    public static final int JDK_ONLY = 0x1;

    public static final int CLASSES_ONLY = 0x2;

    public static final int TESTS_ONLY = 0x4;

    public static final int JDK_AND_CLASSES = JDK_ONLY | CLASSES_ONLY;

    public static final int JDK_AND_CLASSES_AND_TESTS = JDK_ONLY | CLASSES_ONLY | TESTS_ONLY;

    public static final int CLASSES_AND_TESTS = CLASSES_ONLY | TESTS_ONLY;

    private final PathsList classPath = new PathsList();

    private final ParametersList vmParameters = new ParametersList();

    private final ParametersList programParameters = new ParametersList();

    private String mainClass;

    private String jdkPath;

    private String workingDirectory;

    public void configureByModule(Module module, int classPathType) throws CantRunException {
        if (module == null) {
            throw new CantRunException("No module to run in");
        }
        if ((classPathType & JDK_ONLY) != 0) {
            // In this stub the JDK comes only from the project SDK. IntelliJ's configureByModule
            // uses the module's own SDK, which can differ from the project's.
            jdkPath = ProjectRootManager.getInstance(module.getProject()).getProjectSdk().getHomePath();
            if (!Files.isDirectory(Paths.get(jdkPath))) {
                throw new CantRunException("No JDK found at " + jdkPath);
            }
        }
        Path dir = module.getModuleNioDir();
        workingDirectory = dir.toString();
        if ((classPathType & TESTS_ONLY) != 0) {
            // The output folders are fixed at target/test-classes and target/classes under the
            // module directory here. IntelliJ takes them from the module's compiler output
            // settings.
            classPath.add(dir.resolve("target/test-classes").toString());
        }
        if ((classPathType & CLASSES_ONLY) != 0) {
            classPath.add(dir.resolve("target/classes").toString());
            for (Path jar : ModuleRootManager.getInstance(module).getLibraryJars()) {
                classPath.add(jar.toString());
            }
        }
    }

    public PathsList getClassPath() {
        return classPath;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }

    public String getMainClass() {
        return mainClass;
    }

    public ParametersList getVMParametersList() {
        return vmParameters;
    }

    public ParametersList getProgramParametersList() {
        return programParameters;
    }

    public String getJdkPath() throws CantRunException {
        if (jdkPath == null) {
            throw new CantRunException("No JDK specified");
        }
        return jdkPath;
    }

    public void setJdkPath(String jdkPath) {
        this.jdkPath = jdkPath;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }
}
