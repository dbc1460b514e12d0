// Stand-in for IntelliJ's XML tag implementation: an org.w3c.dom element of a parsed Document's text.
// Every edit re-renders the XML (original whitespace and comments kept, new tags indented like their
// siblings) into the IntelliJ Document it was read from.
package com.intellij.psi.xml.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagValue;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tags here wrap org.w3c.dom elements, and each edit rewrites the whole Document text at once,
 * whereas IntelliJ's tags are nodes of the file's own syntax tree.
 */
public class XmlTagImpl implements XmlTag {
    private final XmlFileModel model;

    private final Element element;

    private XmlTagImpl(XmlFileModel model, Element element) {
        this.model = model;
        this.element = element;
    }

    /** The root tag of the XML text of the document, or null when it is not well-formed XML. */
    public static XmlTag parseRoot(Project project, Document document) {
        try {
            String text = document.getText();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            org.w3c.dom.Document dom = factory.newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new StringReader(text)));
            Matcher rootStart = Pattern.compile("<" + Pattern.quote(dom.getDocumentElement().getTagName()) + "[\\s>/]")
                .matcher(text);
            String prolog = rootStart.find() ? text.substring(0, rootStart.start()) : "";
            return new XmlTagImpl(new XmlFileModel(project, document, dom, prolog), dom.getDocumentElement());
        } catch (Exception e) {
            System.err.println("cannot parse XML: " + e);
            return null;
        }
    }

    @Override
    public String getName() {
        return element.getTagName();
    }

    @Override
    public String getLocalName() {
        String name = element.getTagName();
        return name.substring(name.indexOf(':') + 1);
    }

    @Override
    public XmlTagValue getValue() {
        return new XmlTagValue() {
            @Override
            public String getText() {
                // This is only the joined character data, unlike IntelliJ, where the value text is
                // the raw source between the start and end tags, child tags included.
                return element.getTextContent();
            }

            @Override
            public String getTrimmedText() {
                return element.getTextContent().trim();
            }

            @Override
            public void setText(String value) {
                while (element.getFirstChild() != null) {
                    element.removeChild(element.getFirstChild());
                }
                element.appendChild(element.getOwnerDocument().createTextNode(value == null ? "" : value));
                model.commit(element);
            }
        };
    }

    @Override
    public Project getProject() {
        return model.project;
    }

    /** The tag's range in the current text, found by rendering (the tag is assumed unique in the file). */
    @Override
    public TextRange getTextRange() {
        // The range is found by searching for the rendered tag in the text, so the first identical
        // text wins and a tag whose rendering differs from its source gives null; IntelliJ gives
        // the tag's own offsets.
        String text = model.document.getText();
        int start = text.indexOf(getText());
        return start < 0 ? null : new TextRange(start, start + getText().length());
    }

    @Override
    public PsiFile getContainingFile() {
        VirtualFile file = FileDocumentManager.getInstance().getFile(model.document);
        return file == null || model.project == null ? null : PsiManager.getInstance(model.project).findFile(file);
    }

    @Override
    public PsiElement getParent() {
        return getParentTag();
    }

    @Override
    public XmlTag getParentTag() {
        Node parent = element.getParentNode();
        // A new wrapper is made on each call and equality goes by the DOM element, whereas
        // IntelliJ hands back the same tag object.
        return parent instanceof Element ? new XmlTagImpl(model, (Element) parent) : null;
    }

    @Override
    public XmlTag[] getSubTags() {
        return findSubTags(null);
    }

    @Override
    public XmlTag findFirstSubTag(String name) {
        XmlTag[] tags = findSubTags(name);
        return tags.length == 0 ? null : tags[0];
    }

    @Override
    public XmlTag[] findSubTags(String name) {
        List<XmlTag> tags = new ArrayList<>();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && (name == null || ((Element) child).getTagName().equals(name))) {
                tags.add(new XmlTagImpl(model, (Element) child));
            }
        }
        return tags.toArray(new XmlTag[0]);
    }

    @Override
    public String getText() {
        return XmlFileModel.render(element);
    }

    @Override
    public XmlTag createChildTag(String localName, String namespace, String bodyText, boolean enforceNamespacesDeep) {
        // The namespace and enforceNamespacesDeep arguments are ignored here, and bodyText becomes
        // a plain text node, while IntelliJ parses it as XML, so it may hold child tags.
        Element child = element.getOwnerDocument().createElement(localName);
        if (bodyText != null && !bodyText.isEmpty()) {
            child.appendChild(element.getOwnerDocument().createTextNode(bodyText));
        }
        return new XmlTagImpl(model, child);
    }

    @Override
    public XmlTag addSubTag(XmlTag subTag, boolean first) {
        // The passed tag itself is moved, detached from any parent, whereas IntelliJ inserts a
        // copy and returns that; a tag of another XmlTag class fails this cast.
        Element child = ((XmlTagImpl) subTag).element;
        if (child.getParentNode() != null) {
            child.getParentNode().removeChild(child);
        }
        String indent = XmlFileModel.indentOf(element);
        String childIndent = indent + model.indentUnit();
        Node anchor = first ? element.getFirstChild() : element.getLastChild();
        boolean anchorIsSpace = anchor != null && anchor.getNodeType() == Node.TEXT_NODE && anchor.getTextContent().isBlank();
        org.w3c.dom.Document dom = element.getOwnerDocument();
        if (first) {
            element.insertBefore(child, anchor);
            element.insertBefore(dom.createTextNode("\n" + childIndent), child);
            if (!anchorIsSpace) {
                element.insertBefore(dom.createTextNode("\n" + (anchor == null ? indent : childIndent)), child.getNextSibling());
            }
        } else if (anchorIsSpace) {
            element.insertBefore(dom.createTextNode("\n" + childIndent), anchor);
            element.insertBefore(child, anchor);
        } else {
            element.appendChild(dom.createTextNode("\n" + childIndent));
            element.appendChild(child);
            element.appendChild(dom.createTextNode("\n" + indent));
        }
        XmlFileModel.reindent(child, childIndent, model.indentUnit());
        model.commit(element);
        return new XmlTagImpl(model, child);
    }

    @Override
    public void delete() {
        Node parent = element.getParentNode();
        if (parent == null) {
            return;
        }
        Node before = element.getPreviousSibling();
        if (before != null && before.getNodeType() == Node.TEXT_NODE && before.getTextContent().isBlank()) {
            parent.removeChild(before);
        }
        parent.removeChild(element);
        model.commit(parent);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof XmlTagImpl && ((XmlTagImpl) other).element == element;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(element);
    }

    @Override
    public String toString() {
        return "XmlTag:" + getName();
    }

    /** The parsed file: its DOM, the text before the root tag, and the Document the text goes back to. */
    private static final class XmlFileModel {
        private final Project project;

        private final Document document;

        private final org.w3c.dom.Document dom;

        private final String prolog;

        private XmlFileModel(Project project, Document document, org.w3c.dom.Document dom, String prolog) {
            this.project = project;
            this.document = document;
            this.dom = dom;
            this.prolog = prolog;
        }

        /** Writes the XML back, unless the edited node is not (yet) part of the file. */
        void commit(Node edited) {
            Node node = edited;
            while (node != null && node != dom) {
                node = node.getParentNode();
            }
            if (node == dom) {
                String text = prolog + render(dom.getDocumentElement());
                String old = document.getText();
                int end = old.lastIndexOf('>');
                document.setText(text + (end >= 0 ? old.substring(end + 1) : ""));
            }
        }

        String indentUnit() {
            for (Node child = dom.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) {
                    String indent = indentOf((Element) child);
                    if (!indent.isEmpty()) {
                        return indent;
                    }
                }
            }
            return "    ";
        }

        static String indentOf(Element element) {
            Node before = element.getPreviousSibling();
            if (before != null && before.getNodeType() == Node.TEXT_NODE) {
                String text = before.getTextContent();
                int newline = text.lastIndexOf('\n');
                if (newline >= 0 && text.substring(newline + 1).isBlank()) {
                    return text.substring(newline + 1);
                }
            }
            return "";
        }

        /** Lays out a new subtree: one tag per line, children one unit deeper. */
        static void reindent(Element element, String indent, String unit) {
            List<Element> children = new ArrayList<>();
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) {
                    children.add((Element) child);
                }
            }
            if (children.isEmpty()) {
                return;
            }
            for (Node child = element.getFirstChild(); child != null; ) {
                Node next = child.getNextSibling();
                if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().isBlank()) {
                    element.removeChild(child);
                }
                child = next;
            }
            for (Element child : children) {
                element.insertBefore(element.getOwnerDocument().createTextNode("\n" + indent + unit), child);
                reindent(child, indent + unit, unit);
            }
            element.appendChild(element.getOwnerDocument().createTextNode("\n" + indent));
        }

        static String render(Element element) {
            try {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                transformer.setOutputProperty(OutputKeys.INDENT, "no");
                StringWriter out = new StringWriter();
                transformer.transform(new DOMSource(element), new StreamResult(out));
                return out.toString();
            } catch (Exception e) {
                throw new IllegalStateException("cannot render XML", e);
            }
        }
    }
}
