// Stand-in for IntelliJ's MavenDomBuild: the Maven DOM view of the pom's <build> element (see util.xml.impl.DomProxies).
package org.jetbrains.idea.maven.dom.model;

import com.intellij.util.xml.DomElement;

public interface MavenDomBuild extends DomElement {
    MavenDomPlugins getPlugins();
}
