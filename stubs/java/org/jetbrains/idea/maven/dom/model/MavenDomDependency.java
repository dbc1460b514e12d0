// Stand-in for IntelliJ's MavenDomDependency: the Maven DOM view of the pom's <dependency> element (see util.xml.impl.DomProxies).
package org.jetbrains.idea.maven.dom.model;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericDomValue;

public interface MavenDomDependency extends DomElement {
    GenericDomValue<String> getGroupId();

    GenericDomValue<String> getArtifactId();

    GenericDomValue<String> getVersion();

    GenericDomValue<String> getScope();
}
