// Stand-in for IntelliJ's XmlTagValue: the text content of an XmlTag.
package com.intellij.psi.xml;

public interface XmlTagValue {
    String getText();

    void setText(String value);
}
