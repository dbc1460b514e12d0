// Stand-in for IntelliJ's XmlTag: one element of an XML file (here of a pom), editable; edits go back into
// the file's Document.
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;

public interface XmlTag extends PsiElement {
    String getName();

    String getLocalName();

    XmlTagValue getValue();

    XmlTag getParentTag();

    XmlTag[] getSubTags();

    XmlTag findFirstSubTag(String name);

    XmlTag[] findSubTags(String name);

    /** A new tag, not yet in the file; add it with addSubTag. */
    XmlTag createChildTag(String localName, String namespace, String bodyText, boolean enforceNamespacesDeep);

    /** Adds the tag as the first or last child of this one and returns it. */
    XmlTag addSubTag(XmlTag subTag, boolean first);

}
