// Stand-in for IntelliJ's MavenDomDependencies: the Maven DOM view of the pom's <dependencies> element (see util.xml.impl.DomProxies).
package org.jetbrains.idea.maven.dom.model;

import com.intellij.util.xml.DomElement;

import java.util.List;

public interface MavenDomDependencies extends DomElement {
    List<MavenDomDependency> getDependencies();

    MavenDomDependency addDependency();
}
