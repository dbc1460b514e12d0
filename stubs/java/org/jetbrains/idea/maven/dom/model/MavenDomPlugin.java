// Stand-in for IntelliJ's MavenDomPlugin: the Maven DOM view of the pom's <plugin> element (see util.xml.impl.DomProxies).
package org.jetbrains.idea.maven.dom.model;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericDomValue;

public interface MavenDomPlugin extends DomElement {
    GenericDomValue<String> getGroupId();

    GenericDomValue<String> getArtifactId();

    GenericDomValue<String> getVersion();

    MavenDomDependencies getDependencies();

    MavenDomConfiguration getConfiguration();
}
