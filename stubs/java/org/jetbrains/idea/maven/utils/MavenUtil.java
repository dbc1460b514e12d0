// Stand-in for IntelliJ's MavenUtil: a module is a Maven module when its folder has a pom.xml.
package org.jetbrains.idea.maven.utils;

import com.intellij.openapi.module.Module;

import java.nio.file.Files;

public class MavenUtil {
    public static boolean isMavenModule(Module module) {
        return module != null && Files.isRegularFile(module.getModuleNioDir().resolve("pom.xml"));
    }
}
