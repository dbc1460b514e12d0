// Stand-in for IntelliJ's MavenDomPlugins: the Maven DOM view of the pom's <plugins> element (see util.xml.impl.DomProxies).
package org.jetbrains.idea.maven.dom.model;

import com.intellij.util.xml.DomElement;

import java.util.List;

public interface MavenDomPlugins extends DomElement {
    List<MavenDomPlugin> getPlugins();

    MavenDomPlugin addPlugin();
}
