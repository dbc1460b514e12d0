// Stand-in for IntelliJ's DomElement: a typed view of one XML element, which may not exist yet.
package com.intellij.util.xml;

import com.intellij.psi.xml.XmlTag;

public interface DomElement {
    /** The element's tag, or null while the element is not in the file. */
    XmlTag getXmlTag();
}
