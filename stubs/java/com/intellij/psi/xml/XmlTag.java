// Stand-in for IntelliJ's XmlTag: an element of an XML file (the pom), implemented by the Maven DOM stand-in.
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;

public interface XmlTag extends PsiElement {
    String getName();

    XmlTagValue getValue();

    /** A new tag, not yet in the document, to be added with addSubTag. */
    XmlTag createChildTag(String localName, String namespace, String bodyText, boolean enforceNamespacesDeep);

    /** Adds the tag as the first or the last child and returns the added tag. */
    XmlTag addSubTag(XmlTag subTag, boolean first);
}
