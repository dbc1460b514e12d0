// Stand-in engine behind IntelliJ's JUnit run (and run with coverage): compiles the module's tests (real
// mvn test-compile, or javac when the module has no pom), forks a JVM that runs
// com.intellij.rt.junit.JUnitStarter (JUnit Platform) on the configured class or method, optionally with the
// intellij-coverage-agent, turns its results into the SMTestProxy tree of a RunContentDescriptor and
// publishes the run's life cycle on ExecutionManager.EXECUTION_TOPIC as the IDE does.
package com.intellij.execution.impl;

import com.intellij.coverage.CoverageDataManager;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionListener;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.junit.JUnitConfiguration;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.states.TestStateInfo;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.jarRepository.JarRepositoryManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.rt.coverage.data.ProjectData;
import com.intellij.rt.junit.JUnitStarter;
import com.intellij.util.PathUtil;
import com.intellij.util.PathsList;
import org.jetbrains.idea.maven.utils.library.RepositoryLibraryProperties;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ForkedTestRun {
    private static final long TIMEOUT_MINUTES = 30;

    private ForkedTestRun() {
    }

    /** Starts the run in the background; the listeners hear of it as in the IDE. */
    public static void start(ExecutionEnvironment env, boolean withCoverage) {
        ExecutionListener publisher = env.getProject().getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC);
        String executorId = env.getExecutor().getId();
        notify(() -> publisher.processStartScheduled(executorId, env));
        ApplicationManager.getApplication().executeOnPooledThread(() -> run(env, withCoverage, publisher, executorId));
    }

    private static void run(ExecutionEnvironment env, boolean withCoverage, ExecutionListener publisher,
            String executorId) {
        Project project = env.getProject();
        RunProfile profile = env.getRunProfile();
        if (!(profile instanceof JUnitConfiguration) || ((JUnitConfiguration) profile).getModule() == null) {
            notify(() -> publisher.processNotStarted(executorId, env,
                new ExecutionException("Not a JUnit configuration of a module: " + profile)));
            return;
        }
        JUnitConfiguration configuration = (JUnitConfiguration) profile;
        Module module = configuration.getModule();
        notify(() -> publisher.processStarting(executorId, env));
        try {
            String compileError = compileTests(module);
            if (compileError != null) {
                System.err.println("[run] compilation failed in module " + module.getName() + ":\n" + compileError);
                notify(() -> publisher.processNotStarted(executorId, env, new ExecutionException(compileError)));
                return;
            }
            Path work = Files.createTempDirectory("junit-run");
            Path results = work.resolve("results.txt");
            Path outputFile = work.resolve("output.txt");
            Path coverageFile = work.resolve("coverage.ic");
            JavaParameters parameters = new JavaParameters();
            parameters.configureByModule(module, JavaParameters.JDK_AND_CLASSES_AND_TESTS);
            addJUnitPlatform(parameters.getClassPath());
            parameters.getClassPath().add(PathUtil.getJarPathForClass(JUnitStarter.class));
            parameters.setMainClass(JUnitStarter.class.getName());
            parameters.getVMParametersList().addAll("-ea", "-Dfile.encoding=UTF-8");
            if (withCoverage) {
                parameters.getVMParametersList().add(coverageAgentOption(module, coverageFile, work));
            }
            String target = configuration.getTestClassName()
                + (configuration.getTestMethodName() == null ? "" : "," + configuration.getTestMethodName());
            parameters.getProgramParametersList().addAll("-ideVersion5", "-junit5", "-results=" + results, target);
            Process process = new ProcessBuilder(command(parameters, work))
                .directory(module.getModuleNioDir().toFile())
                .redirectErrorStream(true)
                .redirectOutput(outputFile.toFile())
                .start();
            ProcessHandler handler = new Handler(process);
            notify(() -> publisher.processStarted(executorId, env, handler));
            // A run is killed after TIMEOUT_MINUTES here, while IntelliJ sets no time limit on a
            // test run.
            if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                process.destroyForcibly().waitFor();
            }
            int exitCode = process.exitValue();
            String output = Files.exists(outputFile) ? Files.readString(outputFile, StandardCharsets.UTF_8) : "";
            SMTestProxy.SMRootTestProxy root = buildTree(results);
            // The console and test tree are shown only after the JVM has ended. IntelliJ shows
            // them when the run starts and fills them in as tests report.
            RunContentManager.getInstance(project).showRunContent(env.getExecutor(),
                new RunContentDescriptor(new SMTRunnerConsoleView(root, output), handler,
                    env.getRunnerAndConfigurationSettings().getName()));
            ToolWindow runWindow = ToolWindowManager.getInstance(project).getToolWindow(env.getExecutor().getToolWindowId());
            if (runWindow != null) {
                runWindow.show();
            }
            notify(() -> publisher.processTerminated(executorId, env, handler, exitCode));
            if (withCoverage) {
                CoverageDataManager.getInstance(project).coverageRunFinished(env, coverageFile.toFile());
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            notify(() -> publisher.processNotStarted(executorId, env, e));
        }
    }

    /** Runs a listener call; a failing listener must not stop the run. */
    private static void notify(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Brings target/classes and target/test-classes up to date; returns the error text, or null. */
    public static String compileTests(Module module) throws IOException, InterruptedException {
        Path dir = module.getModuleNioDir();
        if (Files.exists(dir.resolve("pom.xml"))) {
            Path log = Files.createTempFile("test-compile", ".log");
            try {
                Process process = new ProcessBuilder("mvn", "-B", "-q", "test-compile")
                    .directory(dir.toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(log.toFile())
                    .start();
                if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                    process.destroyForcibly();
                    return "mvn test-compile timed out";
                }
                return process.exitValue() == 0 ? null : Files.readString(log, StandardCharsets.UTF_8);
            } finally {
                Files.deleteIfExists(log);
            }
        }
        List<String> jars = ModuleRootManager.getInstance(module).getLibraryJars().stream()
            .map(Path::toString).collect(Collectors.toList());
        String error = javac(dir.resolve("src/main/java"), dir.resolve("target/classes"), jars);
        if (error == null) {
            jars.add(0, dir.resolve("target/classes").toString());
            error = javac(dir.resolve("src/test/java"), dir.resolve("target/test-classes"), jars);
        }
        return error;
    }

    private static String javac(Path sources, Path output, List<String> classPath) throws IOException {
        if (!Files.isDirectory(sources)) {
            return null;
        }
        List<String> files;
        try (Stream<Path> walk = Files.walk(sources)) {
            files = walk.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
        }
        if (files.isEmpty()) {
            return null;
        }
        Files.createDirectories(output);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        List<String> args = new ArrayList<>(List.of("-d", output.toString(), "-encoding", "UTF-8", "-proc:none",
            "-cp", String.join(File.pathSeparator, classPath)));
        args.addAll(files);
        java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();
        int result = compiler.run(null, null, errors, args.toArray(new String[0]));
        return result == 0 ? null : errors.toString(StandardCharsets.UTF_8);
    }

    /**
     * Adds what the module's class path lacks to launch the JUnit Platform: the launcher of the
     * module's platform version, the Jupiter engine for Jupiter tests and the Vintage engine for JUnit 4/3.
     */
    static void addJUnitPlatform(PathsList classPath) {
        List<String> paths = classPath.getPathList();
        String ownPlatform = versionOf(List.of(PathUtil.getJarPathForClass(
            org.junit.platform.launcher.core.LauncherFactory.class)), "junit-platform-launcher");
        String platform = firstNonNull(versionOf(paths, "junit-platform-engine"),
            versionOf(paths, "junit-platform-commons"), ownPlatform, "1.14.5");
        String jupiter = platform.startsWith("1.") ? "5." + platform.substring(2) : platform;
        List<RepositoryLibraryProperties> needed = new ArrayList<>();
        if (versionOf(paths, "junit-platform-launcher") == null) {
            needed.add(new RepositoryLibraryProperties("org.junit.platform", "junit-platform-launcher", platform));
        }
        String jupiterApi = versionOf(paths, "junit-jupiter-api");
        if (jupiterApi != null && versionOf(paths, "junit-jupiter-engine") == null) {
            needed.add(new RepositoryLibraryProperties("org.junit.jupiter", "junit-jupiter-engine", jupiterApi));
        }
        if (versionOf(paths, "junit") != null && versionOf(paths, "junit-vintage-engine") == null) {
            needed.add(new RepositoryLibraryProperties("org.junit.vintage", "junit-vintage-engine", jupiter));
        }
        for (RepositoryLibraryProperties properties : needed) {
            List<String> jars = JarRepositoryManager.resolve(properties);
            if (jars.isEmpty() && "junit-platform-launcher".equals(properties.getArtifactId())) {
                // Offline and not in the local repository: the launcher this host itself runs with.
                for (Class<?> platformClass : new Class<?>[] {org.junit.platform.launcher.core.LauncherFactory.class,
                        org.junit.platform.engine.TestEngine.class, org.junit.platform.commons.JUnitException.class,
                        org.opentest4j.AssertionFailedError.class}) {
                    jars.add(PathUtil.getJarPathForClass(platformClass));
                }
            }
            jars.forEach(classPath::add);
        }
    }

    /** The version in a jar name "<artifact>-<version>.jar" on the class path, or null. */
    private static String versionOf(List<String> paths, String artifact) {
        Pattern pattern = Pattern.compile(Pattern.quote(artifact) + "-(\\d[^/\\\\]*)\\.jar");
        for (String path : paths) {
            if (path == null) {
                continue;
            }
            Matcher matcher = pattern.matcher(Paths.get(path).getFileName().toString());
            if (matcher.matches()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    private static String firstNonNull(String... values) {
        for (String value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * -javaagent option of the intellij-coverage-agent (the jar holding ProjectData), with an arguments
     * file: data file, no test tracking, no unloaded classes, no merge, line coverage, then one include
     * pattern per package of the module's own classes.
     */
    private static String coverageAgentOption(Module module, Path dataFile, Path work) throws IOException {
        Set<String> packages = new TreeSet<>();
        for (String output : List.of("target/classes", "target/test-classes")) {
            Path root = module.getModuleNioDir().resolve(output);
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> walk = Files.walk(root)) {
                walk.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                    Path parent = root.relativize(p).getParent();
                    packages.add(parent == null ? "" : parent.toString().replace(File.separatorChar, '.'));
                });
            }
        }
        List<String> args = new ArrayList<>(List.of(dataFile.toString(), "false", "false", "false", "true"));
        for (String pkg : packages) {
            args.add(pkg.isEmpty() ? "[^.]+" : pkg.replace(".", "\\.") + "\\.[^.]+");
        }
        Path argsFile = work.resolve("coverage-args.txt");
        Files.write(argsFile, args, StandardCharsets.UTF_8);
        return "-javaagent:" + PathUtil.getJarPathForClass(ProjectData.class) + "=" + argsFile;
    }

    /** java, VM options, the class path through an @argfile (no command line length limit), main, arguments. */
    private static List<String> command(JavaParameters parameters, Path work) throws Exception {
        boolean windows = System.getProperty("os.name").toLowerCase().contains("win");
        List<String> command = new ArrayList<>();
        command.add(Paths.get(parameters.getJdkPath(), "bin", windows ? "java.exe" : "java").toString());
        command.addAll(parameters.getVMParametersList().getParameters());
        Path argFile = work.resolve("classpath.args");
        String classPath = parameters.getClassPath().getPathsString().replace("\\", "\\\\");
        Files.writeString(argFile, "-cp \"" + classPath + "\"", StandardCharsets.UTF_8);
        command.add("@" + argFile);
        command.add(parameters.getMainClass());
        command.addAll(parameters.getProgramParametersList().getList());
        return command;
    }

    /** The result tree: one suite per test class, one leaf per test, from JUnitStarter's results file. */
    static SMTestProxy.SMRootTestProxy buildTree(Path results) throws IOException {
        SMTestProxy.SMRootTestProxy root = new SMTestProxy.SMRootTestProxy();
        if (!Files.exists(results)) {
            return root;
        }
        Map<String, SMTestProxy> suites = new LinkedHashMap<>();
        for (String line : Files.readAllLines(results, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t", -1);
            if (fields.length < 7) {
                continue;
            }
            String status = JUnitStarter.unescape(fields[0]);
            String className = JUnitStarter.unescape(fields[1]);
            String message = JUnitStarter.unescape(fields[3]);
            String trace = JUnitStarter.unescape(fields[4]);
            String expected = JUnitStarter.unescape(fields[5]);
            String actual = JUnitStarter.unescape(fields[6]);
            SMTestProxy suite = suites.computeIfAbsent(className, name -> {
                SMTestProxy proxy = new SMTestProxy(name.substring(name.lastIndexOf('.') + 1), true,
                    "java:suite://" + name);
                root.addChild(proxy);
                return proxy;
            });
            SMTestProxy test = new SMTestProxy(JUnitStarter.unescape(fields[2]), false,
                "java:test://" + className + "/" + JUnitStarter.unescape(fields[2]));
            if (JUnitStarter.PASSED.equals(status)) {
                test.setMagnitude(TestStateInfo.Magnitude.PASSED_INDEX);
            } else if (JUnitStarter.IGNORED.equals(status)) {
                test.setTestIgnored(message, null);
            } else if (JUnitStarter.FAILED.equals(status) && (expected != null || actual != null)) {
                test.setTestComparisonFailed(message, trace, actual, expected);
            } else {
                test.setTestFailed(message, trace, JUnitStarter.ERROR.equals(status));
            }
            suite.addChild(test);
        }
        return root;
    }

    /** A started JVM. */
    private static final class Handler extends ProcessHandler {
        private final Process process;

        private Handler(Process process) {
            this.process = process;
        }

        @Override
        public boolean isProcessTerminated() {
            return !process.isAlive();
        }

        @Override
        public Integer getExitCode() {
            return process.isAlive() ? null : process.exitValue();
        }

        @Override
        public void destroyProcess() {
            // This kills the process without telling any process listeners. In IntelliJ, a
            // ProcessHandler's destroyProcess notifies its listeners that the process will
            // terminate, and later that it has terminated.
            process.destroy();
        }

        @Override
        public boolean waitFor() {
            try {
                process.waitFor();
                return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
