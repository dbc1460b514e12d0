// Stand-in for IntelliJ's ModuleManager: the modules of a project are the folders holding a pom.xml
// (name = the pom's own artifactId); a project without any pom is one module named after its folder.
package com.intellij.openapi.module;

import com.intellij.openapi.module.impl.ModuleImpl;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ModuleManager {
    private static final Pattern ARTIFACT_ID = Pattern.compile("<artifactId>\\s*([^<\\s]+)\\s*</artifactId>");

    private final Module[] modules;

    /**
     * Modules come from one walk over the folder tree for pom.xml files at construction, so
     * modules added later never appear; IntelliJ's module list follows the project model.
     */
    public ModuleManager(Project project) {
        Path base = Paths.get(project.getBasePath());
        List<Module> found = new ArrayList<>();
        try (Stream<Path> poms = Files.walk(base)) {
            for (Path pom : poms.filter(p -> p.getFileName().toString().equals("pom.xml"))
                .filter(p -> !isSkipped(base.relativize(p.getParent())))
                .sorted().collect(Collectors.toList())) {
                found.add(new ModuleImpl(artifactId(pom), project, pom.getParent()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot scan " + base, e);
        }
        if (found.isEmpty()) {
            found.add(new ModuleImpl(base.getFileName().toString(), project, base));
        }
        modules = found.toArray(new Module[0]);
    }

    private static boolean isSkipped(Path relativeDir) {
        for (Path part : relativeDir) {
            String name = part.toString();
            if (name.startsWith(".") || name.equals("target") || name.equals("node_modules") || name.equals("src")) {
                return true;
            }
        }
        return false;
    }

    private static String artifactId(Path pom) throws IOException {
        // The module's own artifactId is the first one outside the <parent> element.
        String text = Files.readString(pom).replaceAll("(?s)<parent>.*?</parent>", "")
            .replaceAll("(?s)<!--.*?-->", "");
        Matcher matcher = ARTIFACT_ID.matcher(text);
        return matcher.find() ? matcher.group(1) : pom.getParent().getFileName().toString();
    }

    public static ModuleManager getInstance(Project project) {
        return project.getService(ModuleManager.class);
    }

    public Module[] getModules() {
        return modules.clone();
    }

    public Module[] getSortedModules() {
        // IntelliJ orders these by module dependencies; here it is the same path-sorted list as
        // getModules.
        return getModules();
    }

    public Module findModuleByName(String name) {
        for (Module module : modules) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        return null;
    }
}
