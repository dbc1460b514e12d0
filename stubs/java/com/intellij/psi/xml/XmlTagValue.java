// Stand-in for IntelliJ's XmlTagValue: the text content of an XML tag.
package com.intellij.psi.xml;

public interface XmlTagValue {
    String getText();

    String getTrimmedText();

    void setText(String value);
}
