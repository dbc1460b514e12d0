// Stand-in for IntelliJ's ModuleRootManager: a Maven module's content root, source roots and libraries.
// The libraries are the module's resolved dependencies (all scopes), read once from
// `mvn dependency:list` with absolute jar paths.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ModuleRootManager {
    private static final Map<Module, ModuleRootManager> INSTANCES = new ConcurrentHashMap<>();

    private final Module module;

    private volatile List<OrderEntry> orderEntries;

    private ModuleRootManager(Module module) {
        this.module = module;
    }

    public static ModuleRootManager getInstance(Module module) {
        return INSTANCES.computeIfAbsent(module, ModuleRootManager::new);
    }

    public Module getModule() {
        return module;
    }

    public VirtualFile[] getContentRoots() {
        return new VirtualFile[] {LocalFileSystem.getInstance().findFileByNioFile(module.getModuleNioDir())};
    }

    /** The existing ones of src/main/java, src/main/resources and, with tests, src/test/java. */
    public VirtualFile[] getSourceRoots(boolean includingTests) {
        // Source roots are just these fixed Maven folders, whichever exist on disk;
        // src/test/resources and generated or configured roots never appear, unlike IntelliJ,
        // which reads them from the module model.
        List<String> roots = new ArrayList<>(List.of("src/main/java", "src/main/resources"));
        if (includingTests) {
            roots.add("src/test/java");
        }
        return roots.stream()
            .map(root -> LocalFileSystem.getInstance().findFileByNioFile(module.getModuleNioDir().resolve(root)))
            .filter(Objects::nonNull)
            .toArray(VirtualFile[]::new);
    }

    public VirtualFile[] getSourceRoots() {
        return getSourceRoots(true);
    }

    @SuppressWarnings("unchecked")
    public <T> T getModuleExtension(Class<T> extensionClass) {
        if (extensionClass == CompilerModuleExtension.class) {
            return (T) CompilerModuleExtension.getInstance(module);
        }
        // Every other extension class gives null here.
        return null;
    }

    public OrderEntry[] getOrderEntries() {
        if (orderEntries == null) {
            synchronized (this) {
                if (orderEntries == null) {
                    // Holds only library entries, resolved on first call; IntelliJ's list also has
                    // the module's own source entry and its JDK entry.
                    orderEntries = resolveLibraries();
                }
            }
        }
        return orderEntries.toArray(new OrderEntry[0]);
    }

    /** Forgets the resolved libraries, so they are resolved again from the pom on next use (stand-in helper). */
    public void dropLibraries() {
        orderEntries = null;
    }

    /** The jars of the module's libraries (stand-in helper). */
    public List<Path> getLibraryJars() {
        return Stream.of(getOrderEntries())
            .filter(LibraryOrderEntry.class::isInstance)
            .map(entry -> ((LibraryOrderEntry) entry).getLibrary().getJarPath())
            .collect(Collectors.toList());
    }

    private List<OrderEntry> resolveLibraries() {
        Path pom = module.getModuleNioDir().resolve("pom.xml");
        if (!Files.exists(pom)) {
            return Collections.emptyList();
        }
        List<OrderEntry> entries = new ArrayList<>();
        try {
            Path out = Files.createTempFile("deps", ".txt");
            Process process = new ProcessBuilder("mvn", "-B", "-q",
                "org.apache.maven.plugins:maven-dependency-plugin:3.6.1:list", "-DincludeScope=test",
                "-DoutputAbsoluteArtifactFilename=true", "-DoutputFile=" + out, "-f", pom.toString())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
            // Maven runs synchronously on the calling thread for up to ten minutes; a failure or
            // timeout leaves the module with no libraries, cached until dropLibraries is called.
            if (!process.waitFor(10, TimeUnit.MINUTES) || process.exitValue() != 0) {
                System.err.println("dependency resolution failed for module " + module.getName());
                return entries;
            }
            for (String line : Files.readAllLines(out)) {
                LibraryOrderEntry entry = parse(line.trim());
                if (entry != null) {
                    entries.add(entry);
                }
            }
            Files.deleteIfExists(out);
        } catch (IOException e) {
            System.err.println("dependency resolution failed for module " + module.getName() + ": " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return entries;
    }

    /** One line of dependency:list: group:artifact:type[:classifier]:version:scope:/path/to.jar [-- module x]. */
    private static LibraryOrderEntry parse(String line) {
        int moduleInfo = line.indexOf(" -- ");
        String spec = moduleInfo < 0 ? line : line.substring(0, moduleInfo);
        String[] parts = spec.split(":", 7);
        if (parts.length < 6) {
            return null;
        }
        boolean classified = parts.length == 7 && !parts[5].startsWith("/");
        String version = classified ? parts[4] : parts[3];
        String scope = classified ? parts[5] : parts[4];
        String path = classified ? parts[6] : spec.substring(spec.indexOf(':' + scope + ':') + scope.length() + 2);
        if (!path.endsWith(".jar")) {
            return null;
        }
        Library library = new Library("Maven: " + parts[0] + ":" + parts[1] + ":" + version, Path.of(path));
        String upperScope = scope.toUpperCase();
        return new LibraryOrderEntry() {
            @Override
            public Library getLibrary() {
                return library;
            }

            @Override
            public String getLibraryName() {
                return library.getName();
            }

            @Override
            public String getScope() {
                return upperScope;
            }

            @Override
            public String getPresentableName() {
                return library.getName();
            }
        };
    }
}
