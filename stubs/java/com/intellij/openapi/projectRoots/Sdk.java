// Stand-in for IntelliJ's Sdk: the JDK of a project (here the JDK the host runs on).
package com.intellij.openapi.projectRoots;

public interface Sdk {
    String getName();

    /** In IntelliJ's JDK form, e.g. java version "17.0.15". */
    String getVersionString();

    String getHomePath();
}
