// Stand-in for IntelliJ's GenericDomValue: an element holding a text value.
package com.intellij.util.xml;

public interface GenericDomValue<T> extends DomElement {
    /** The trimmed text, or null when the element is absent. */
    String getStringValue();

    /** Sets the text, creating the element (and its missing parents) when absent. */
    void setStringValue(String value);
}
