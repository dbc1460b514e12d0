// Stand-in for IntelliJ's MavenDomConfiguration: the Maven DOM view of the pom's <configuration> element (of a plugin) (see util.xml.impl.DomProxies).
package org.jetbrains.idea.maven.dom.model;

import com.intellij.util.xml.DomElement;

public interface MavenDomConfiguration extends DomElement {
}
