// Stand-in for IntelliJ's MavenDomProjectModel: the Maven DOM view of the pom's <project> element (see util.xml.impl.DomProxies).
package org.jetbrains.idea.maven.dom.model;

import com.intellij.util.xml.DomElement;

public interface MavenDomProjectModel extends DomElement {
    MavenDomBuild getBuild();
}
