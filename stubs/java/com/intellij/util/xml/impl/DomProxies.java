// Stand-in for IntelliJ's DOM engine: implements the DomElement interfaces (e.g. the Maven DOM model) over
// XmlTag by naming convention: getX() is the child element <x> (a GenericDomValue or another DomElement),
// a getter returning List<T> gives the children named like T's element (getPlugins() -> <plugin>),
// addX() appends a new <x>. Missing parents are created on the first write.
package com.intellij.util.xml.impl;

import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericDomValue;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class DomProxies {
    private DomProxies() {
    }

    /** A DOM element over an existing tag. */
    public static <T extends DomElement> T create(Class<T> type, XmlTag tag) {
        return create(type, new Node(null, tag.getName(), tag));
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(Class<T> type, Node node) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                switch (name) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return type.getSimpleName() + "(" + node.name + ")";
                }
            }
            switch (name) {
                case "getXmlTag":
                    return node.tag();
                case "getStringValue":
                    XmlTag tag = node.tag();
                    return tag == null ? null : tag.getValue().getTrimmedText();
                case "setStringValue":
                    node.ensureTag().getValue().setText((String) args[0]);
                    return null;
                default:
                    return invoke(method, node);
            }
        });
    }

    private static Object invoke(Method method, Node node) {
        String name = method.getName();
        if (name.startsWith("add") && method.getParameterCount() == 0) {
            String child = elementName(name.substring(3));
            XmlTag parent = node.ensureTag();
            XmlTag added = parent.addSubTag(parent.createChildTag(child, "", "", false), false);
            return create(method.getReturnType(), new Node(node, child, added));
        }
        if (name.startsWith("get") && method.getParameterCount() == 0) {
            String child = elementName(name.substring(3));
            if (List.class.isAssignableFrom(method.getReturnType())) {
                Type element = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
                String single = singular(child);
                List<Object> list = new ArrayList<>();
                XmlTag tag = node.tag();
                if (tag != null) {
                    for (XmlTag sub : tag.findSubTags(single)) {
                        list.add(create((Class<?>) element, new Node(node, single, sub)));
                    }
                }
                return list;
            }
            // In IntelliJ's DOM engine, a getter typed as GenericAttributeValue maps to an XML
            // attribute; here every DomElement getter maps to a child element.
            if (DomElement.class.isAssignableFrom(method.getReturnType())) {
                return create(method.getReturnType(), new Node(node, child, null));
            }
        }
        throw new UnsupportedOperationException(method.toString());
    }

    private static String elementName(String property) {
        return Character.toLowerCase(property.charAt(0)) + property.substring(1);
    }

    /**
     * IntelliJ unpluralizes collection getter names with English rules, while this turns only a
     * final "ies" into "y" or drops a final "s", so "Children" stays "Children".
     */
    private static String singular(String plural) {
        if (plural.endsWith("ies")) {
            return plural.substring(0, plural.length() - 3) + "y";
        }
        return plural.endsWith("s") ? plural.substring(0, plural.length() - 1) : plural;
    }

    /** One element: its parent element, its tag name and, once found or created, its tag. */
    private static final class Node {
        private final Node parent;

        private final String name;

        private XmlTag tag;

        private Node(Node parent, String name, XmlTag tag) {
            this.parent = parent;
            this.name = name;
            this.tag = tag;
        }

        XmlTag tag() {
            if (tag == null && parent != null) {
                XmlTag parentTag = parent.tag();
                tag = parentTag == null ? null : parentTag.findFirstSubTag(name);
            }
            return tag;
        }

        XmlTag ensureTag() {
            XmlTag existing = tag();
            if (existing != null) {
                return existing;
            }
            XmlTag parentTag = parent.ensureTag();
            tag = parentTag.addSubTag(parentTag.createChildTag(name, "", "", false), false);
            return tag;
        }
    }
}
