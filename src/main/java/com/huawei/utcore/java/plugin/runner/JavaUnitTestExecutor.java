/*
 * Builds and runs a separate java process that executes one JUnit test method of a given test
 * class through the IntelliJ JUnit starter. The constructor fills a shared JavaParameters with the
 * module's JDK, classes and test classpath. It puts the platform's JUnit runtime jars in front,
 * and prepends junit-platform-launcher, Jupiter engine or vintage engine artifacts, fetched
 * through the jar repository, when the project's scope lacks them. setExecuteMethod then writes
 * the runner flag and the class-and-method argument, and executeTest turns everything into a
 * command line for ExecuteUtil. Program arguments stay empty until setExecuteMethod is called, so
 * it must come before executeTest.
 */
package com.huawei.utcore.java.plugin.runner;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProjectUtil;
import com.huawei.utcore.java.utils.ExecuteUtil;
import com.intellij.execution.CantRunException;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.junit.JUnitUtil;
import com.intellij.jarRepository.JarRepositoryManager;
import com.intellij.junit4.JUnit4IdeaTestRunner;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.ex.JavaSdkUtil;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.libraries.ui.OrderRoot;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.rt.junit.JUnitStarter;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.PathsList;
import com.intellij.util.SlowOperations;
import com.intellij.util.text.VersionComparatorUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.jar.Manifest;

import org.jetbrains.idea.maven.utils.library.RepositoryLibraryProperties;

/**
 * 单元测试执行器
 *
 */
public class JavaUnitTestExecutor {
    private static final String DEFAULT_RUNNER = "default";
    /**
     * System property that, when set, replaces the jar of JUnitStarter on the classpath with its
     * value.
     */
    private static final String DEBUG_RT_PATH = "idea.junit_rt.path";
    private final PsiClass testClass;
    private final Project project;
    /**
     * Resolve scope of the test class; every class and package lookup below is limited to it.
     */
    private final GlobalSearchScope scope;
    /**
     * Built once in the constructor; only its program arguments change afterwards, rewritten by
     * each setExecuteMethod call.
     */
    private final JavaParameters javaParameters;

    /**
     * 单元测试执行器
     *
     * @param clazz psi class
     * @throws CantRunException CantRunException
     */
    public JavaUnitTestExecutor(PsiClass clazz) throws CantRunException {
        testClass = clazz;
        project = clazz.getProject();
        scope = clazz.getResolveScope();
        javaParameters = new JavaParameters();
        // Runs last because it reads testClass, project and scope assigned above; a
        // CantRunException from configuring the module propagates out of the constructor.
        setJavaParameters();
    }

    private void setJavaParameters() throws CantRunException {
        Module module = ProjectUtil.getModule(testClass);
        ReadAction.run(() -> javaParameters.configureByModule(module, JavaParameters.JDK_AND_CLASSES_AND_TESTS));

        String path = System.getProperty(DEBUG_RT_PATH);
        // Each addFirst goes in front of the previous one, so the final order is JUnit 5 runtime,
        // JUnit starter jar, IDEA runtime jar, then the module classpath.
        javaParameters.getClassPath().addFirst(JavaSdkUtil.getIdeaRtJarPath());
        javaParameters.getClassPath().addFirst(path != null ? path : PathUtil.getJarPathForClass(JUnitStarter.class));
        javaParameters.getClassPath().addFirst(getJUnit5RtFile());
        // Fetched dependencies are placed in front of all the entries added above.
        this.appendJUnit5Dependencies();
        javaParameters.setMainClass(JUnitStarter.class.getName());
        javaParameters.getVMParametersList()
                .addAll(new String[]{"-ea", "-Didea.test.cyclic.buffer.size=1048576", "-Dfile.encoding=UTF-8"});
    }

    /**
     * 设置执行测试的方法
     *
     * @param method 准备执行的测试方法
     */
    public void setExecuteMethod(String method) {
        // Clearing first lets the same executor be reused for another method without piling up
        // arguments.
        javaParameters.getProgramParametersList().clearAll();
        javaParameters.getProgramParametersList().add("-ideVersion5");
        // getRunner inspects PSI, so it runs inside a read action.
        javaParameters.getProgramParametersList().add(ReadAction.compute(() -> getRunner(method)));
        String qualifiedName = ReadAction.compute(testClass::getQualifiedName);
        // The starter receives a single "qualified.ClassName,method" argument, for example
        // com.example.FooTest,testBar.
        javaParameters.getProgramParametersList().add(qualifiedName + "," + method);
    }

    /**
     * Collects artifacts in a local list and prepends them once at the end; each of the three
     * checks adds only the engines or launcher the scope does not already contain.
     */
    private void appendJUnit5Dependencies() {
        JavaPsiFacade psiFacade = JavaPsiFacade.getInstance(project);
        // A class from junit-platform-commons gives the jar whose manifest supplies the launcher
        // version; SlowOperations permits the index lookup on a thread where slow operations are
        // otherwise flagged.
        PsiClass classFromCommon = SlowOperations.allowSlowOperations(
                () -> ReadAction.compute(() -> psiFacade.findClass("org.junit.platform.commons.JUnitException", scope)));
        String launcherVersion = ObjectUtils.notNull(getVersion(classFromCommon), "1.0.0");
        List<String> additionalDependencies = new ArrayList<>();
        // The launcher is fetched only when no directory for its package exists in the scope.
        if (!hasPackageWithDirectories("org.junit.platform.launcher")) {
            RepositoryLibraryProperties properties = new RepositoryLibraryProperties("org.junit.platform",
                    "junit-platform-launcher", launcherVersion);
            this.downloadDependenciesWhenRequired(additionalDependencies, properties);
        }
        PsiClass jupiterTestClass = SlowOperations.allowSlowOperations(
                () -> ReadAction.compute(() -> psiFacade.findClass("org.junit.jupiter.api.Test", scope)));
        PsiClass testAnnotation = DumbService.getInstance(project)
                .computeWithAlternativeResolveEnabled(() -> jupiterTestClass);
        // The 5.0.0 fallback applies whenever getVersion finds no version.
        String jupiterVersion = ObjectUtils.notNull(getVersion(testAnnotation), "5.0.0");
        // The Jupiter engine is fetched only when the Jupiter API is present but its engine is
        // not.
        if (hasPackageWithDirectories("org.junit.jupiter.api") && !hasPackageWithDirectories(
                "org.junit.jupiter.engine")) {
            RepositoryLibraryProperties properties = new RepositoryLibraryProperties("org.junit.jupiter",
                    "junit-jupiter-engine", jupiterVersion);
            this.downloadDependenciesWhenRequired(additionalDependencies, properties);
        }
        if (!hasPackageWithDirectories("org.junit.vintage") && this.hasPackageWithDirectories("junit.framework")) {
            String version;
            // From launcher 1.1.0 on, vintage shares the Jupiter version; below that its version
            // is built from the launcher's last segment, so launcher 1.0.2 gives 4.12.2.
            if (VersionComparatorUtil.compare(launcherVersion, "1.1.0") >= 0) {
                version = jupiterVersion;
            } else {
                version = "4.12." + StringUtil.getShortName(launcherVersion);
            }
            RepositoryLibraryProperties properties = new RepositoryLibraryProperties("org.junit.vintage",
                    "junit-vintage-engine", version);
            this.downloadDependenciesWhenRequired(additionalDependencies, properties);
        }
        PathsList targetList = javaParameters.getClassPath();
        // Iterating backwards with addFirst keeps list order: for [a, b], b goes in first and then
        // a in front of it, giving a, b.
        for (int i = additionalDependencies.size() - 1; i >= 0; --i) {
            targetList.addFirst(additionalDependencies.get(i));
        }
    }

    private void downloadDependenciesWhenRequired(
            List<String> classPath, RepositoryLibraryProperties properties) {
        try {
            Collection<OrderRoot> roots = JarRepositoryManager.loadDependenciesModal(project, properties, false, false,
                    null, null);
            // An empty result is only logged; the test still runs without the artifact.
            if (roots.isEmpty()) {
                LogUtil.info("downloadDependenciesWhenRequired roots is empty");
            }
            for (OrderRoot root : roots) {
                // Only class roots reach the classpath; any other root types are skipped.
                if (root.getType() != OrderRootType.CLASSES) {
                    continue;
                }
                String path = PathUtil.getLocalPath(root.getFile());
                // The list is shared across calls, so an artifact pulled in by several libraries
                // appears once.
                if (!classPath.contains(path)) {
                    classPath.add(path);
                }
            }
        } catch (Exception exception) {
            // Failures are logged and swallowed, so a missing artifact never stops construction.
            LogUtil.error("downloadDependenciesWhenRequired error", exception);
        }
    }

    /**
     * Returns null when the class is absent, not inside a jar, has no manifest, the manifest
     * cannot be read, or the manifest lacks Implementation-Version.
     */
    private String getVersion(PsiClass psiClass) {
        VirtualFile virtualFile = PsiUtilCore.getVirtualFile(psiClass);
        if (virtualFile == null) {
            return null;
        }
        ProjectFileIndex index = ProjectFileIndex.SERVICE.getInstance(project);
        // For a library class this is the root of its jar; only jar roots are read, since the
        // manifest is looked up relative to that root.
        VirtualFile root = ReadAction.compute(() -> index.getClassRootForFile(virtualFile));
        if (root != null && root.getFileSystem() instanceof JarFileSystem) {
            VirtualFile manifestFile = root.findFileByRelativePath("META-INF/MANIFEST.MF");
            if (manifestFile != null) {
                try {
                    try (InputStream inputStream = manifestFile.getInputStream()) {
                        Manifest manifest = new Manifest(inputStream);
                        return manifest.getMainAttributes().getValue("Implementation-Version");
                    }
                } catch (IOException exception) {
                    LogUtil.error("Manifest error", exception);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * True only when the package resolves and has at least one directory inside the test class's
     * scope; a package visible only outside that scope counts as absent.
     */
    private boolean hasPackageWithDirectories(String packageQName) {
        JavaPsiFacade psiFacade = JavaPsiFacade.getInstance(project);
        PsiPackage psiPackage = ReadAction.compute(() -> psiFacade.findPackage(packageQName));
        if (psiPackage == null) {
            return false;
        }
        PsiDirectory[] directories = ReadAction.compute(() -> psiPackage.getDirectories(scope));
        return directories.length > 0;
    }

    /**
     * Looks for a sibling of the JUnit 4 runner location: an exploded directory gets "junit"
     * replaced by "junit.v5", a jar by "junit5", so x-junit.jar becomes x-junit5.jar; every
     * occurrence of "junit" in the name is replaced.
     */
    private File getJUnit5RtFile() {
        File junit4Rt = new File(PathUtil.getJarPathForClass(JUnit4IdeaTestRunner.class));
        String junit4Name = junit4Rt.getName();
        String junit5Name;
        if (junit4Rt.isDirectory()) {
            junit5Name = junit4Name.replace("junit", "junit.v5");
        } else {
            junit5Name = junit4Name.replace("junit", "junit5");
        }
        return new File(junit4Rt.getParent(), junit5Name);
    }

    private String getRunner(String method) {
        if (testClass != null) {
            // Checks run from class level down: JUnit 5 class, JUnit 4 class, then any same-named
            // method, including inherited ones, with a JUnit 4 test annotation; anything else is
            // treated as JUnit 3.
            if (JUnitUtil.isJUnit5TestClass(this.testClass, false)) {
                return "-junit5";
            }
            if (JUnitUtil.isJUnit4TestClass(this.testClass)) {
                return "-junit4";
            }
            PsiMethod[] methods = testClass.findMethodsByName(method, true);
            for (PsiMethod psiMethod : methods) {
                if (JUnitUtil.isJUnit4TestAnnotated(psiMethod)) {
                    return "-junit4";
                }
            }
            return "-junit3";
        }
        return DEFAULT_RUNNER;
    }

    /**
     * 执行单元测试
     *
     * @return 结果字符串
     * @throws CantRunException JDK路径缺失等无法构建命令时
     */
    public List<String> executeTest() throws CantRunException {
        // The exception is logged and rethrown unchanged; other exceptions from executeCommand
        // pass through without logging.
        try {
            List<String> command = buildCmd();
            return ExecuteUtil.executeCommand(command);
        } catch (CantRunException exception) {
            LogUtil.error("executeTest error", exception);
            throw exception;
        }
    }

    private List<String> buildCmd() throws CantRunException {
        List<String> commands = new ArrayList<>();
        // bin/java (Windows adds .exe itself) and the platform's separator between classpath
        // entries. Backslashes are turned into forward slashes.
        commands.add(javaParameters.getJdkPath().replace("\\", "/") + "/bin/java");
        commands.addAll(javaParameters.getVMParametersList().getParameters());
        commands.add("-classpath");
        commands.add(String.join(File.pathSeparator, javaParameters.getClassPath().getPathList()).replace("\\", "/"));
        // Order matters to the java launcher: VM options and classpath before the main class, and
        // program arguments after it.
        commands.add(javaParameters.getMainClass());
        commands.addAll(javaParameters.getProgramParametersList().getList());
        return commands;
    }
}
