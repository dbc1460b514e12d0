// Stand-in for IntelliJ's PsiJavaFileImpl: a JavaParser tree of the file's current text, with exact
// character offsets taken from the token list. Every change of the text (a PSI edit, or a new Document
// text) is one splice: elements before it keep their offsets, elements after it move, elements around
// it grow, and the text is parsed again. So an element object stays the same while its own text stays.
package com.intellij.psi.impl;

import com.github.javaparser.JavaParser;
import com.github.javaparser.JavaToken;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.DataKey;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.Name;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.SourceElement.Kind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class JavaFileImpl extends PlainFileImpl implements PsiJavaFile {
    static final DataKey<JavaFileImpl> FILE_KEY = new DataKey<>() {
    };

    static final String DUMMY_CLASS = "_Dummy_";

    /** Counts parses, so that the resolver can drop caches that hold nodes of replaced trees. */
    static final java.util.concurrent.atomic.AtomicLong PARSES = new java.util.concurrent.atomic.AtomicLong();

    private String text;

    private CompilationUnit unit;

    private JavaToken[] tokens = new JavaToken[0];

    private int[] tokenStarts = new int[0];

    private final Map<JavaToken, Integer> tokenIndex = new IdentityHashMap<>();

    private Map<String, SourceElement> cache = new LinkedHashMap<>();

    private final Map<String, Node> index = new HashMap<>();

    private SourceElement root;

    private Document seenDocument;

    private long seenStamp = -1;

    public JavaFileImpl(PsiManager manager, VirtualFile file, String name, CharSequence text) {
        super(manager, file, name, text);
    }

    /** A method, field, class or import parsed alone into an in-memory file (PsiElementFactory). */
    public static PsiElement parseMember(PsiManager manager, String text, Kind kind) {
        String body = text.trim().replace("\r\n", "\n");
        boolean wrap = kind == Kind.METHOD || kind == Kind.FIELD;
        String prefix = wrap ? "class " + DUMMY_CLASS + " {\n" : "";
        JavaFileImpl holder = new JavaFileImpl(manager, null, DUMMY_CLASS + ".java", prefix + body + (wrap ? "\n}\n" : "\n"));
        SourceElement element = holder.find(kind, prefix.length(), prefix.length() + body.length());
        if (element == null) {
            // Text that does not yield the requested kind of member throws
            // IllegalArgumentException here, where IntelliJ's PsiElementFactory throws
            // IncorrectOperationException.
            throw new IllegalArgumentException("not a " + kind + ": " + text);
        }
        return element;
    }

    // ---- text state -------------------------------------------------------------------------------------

    /** Brings the tree in line with the Document's text. */
    synchronized void sync() {
        // Any read picks up the Document's current text by itself, while IntelliJ's PSI keeps the
        // old tree until the document is committed through PsiDocumentManager.
        Document document = document();
        if (document == seenDocument && document.getModificationStamp() == seenStamp && text != null) {
            return;
        }
        String newText = document.getText();
        if (text == null) {
            reparse(newText);
        } else if (!newText.equals(text)) {
            int prefix = 0;
            int max = Math.min(text.length(), newText.length());
            while (prefix < max && text.charAt(prefix) == newText.charAt(prefix)) {
                prefix++;
            }
            int suffix = 0;
            while (suffix < max - prefix
                && text.charAt(text.length() - 1 - suffix) == newText.charAt(newText.length() - 1 - suffix)) {
                suffix++;
            }
            splice(prefix, text.length() - suffix, newText.length() - suffix - prefix, null, newText);
        }
        seenDocument = document;
        seenStamp = document.getModificationStamp();
    }

    synchronized String text() {
        sync();
        return text;
    }

    synchronized CompilationUnit unit() {
        sync();
        return unit;
    }

    /** A PSI edit: replaces [start, end) with the given text, then writes the Document. */
    synchronized void edit(int start, int end, String replacement, SourceElement removed) {
        sync();
        String inserted = replacement.replace("\r\n", "\n");
        String newText = text.substring(0, start) + inserted + text.substring(end);
        splice(start, end, inserted.length(), removed, newText);
        Document document = document();
        if (document != null) {
            document.replaceString(start, end, inserted);
            seenDocument = document;
            seenStamp = document.getModificationStamp();
        }
    }

    private void splice(int start, int end, int newLength, SourceElement removed, String newText) {
        int delta = newLength - (end - start);
        Map<String, SourceElement> moved = new LinkedHashMap<>();
        for (SourceElement element : cache.values()) {
            // Every leaf element is invalidated by any change of the text, even one far from it,
            // while IntelliJ keeps PSI elements outside the changed text valid across a reparse.
            if (element == removed || element.isLeaf()) {
                element.invalidate();
                continue;
            }
            if (element.end <= start && !(element.end == start && element.start == start && end > start)) {
                moved.put(element.key(), element);
            } else if (element.start >= end) {
                element.start += delta;
                element.end += delta;
                moved.put(element.key(), element);
            } else if (element.start <= start && element.end >= end) {
                element.end += delta;
                moved.put(element.key(), element);
            } else {
                element.invalidate();
            }
        }
        cache = moved;
        reparse(newText);
    }

    private static CompilationUnit parse(String text) {
        // The language level is fixed at Java 17 whatever the project sets, while IntelliJ's
        // parser follows the module's language level.
        return new JavaParser(new ParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17))
            .parse(text).getResult()
            .filter(u -> u.findFirst(ClassOrInterfaceDeclaration.class, ClassOrInterfaceDeclaration::isCompact).isEmpty())
            .orElse(null);
    }

    private void reparse(String newText) {
        PARSES.incrementAndGet();
        text = newText;
        index.clear();
        tokenIndex.clear();
        // Java 17 has no implicitly declared (compact) classes: text that needs one has no class.
        unit = parse(newText);
        int open = newText.indexOf('{');
        int close = newText.lastIndexOf('}');
        if ((unit == null || unit.getTypes().isEmpty()) && open >= 0 && close > open) {
            // Error-tolerant like the IDE's parser: a class whose body does not parse keeps its header, no members.
            unit = Optional.ofNullable(parse(newText.substring(0, open + 1) + newText.substring(open + 1, close).replaceAll(".", " ")
                + newText.substring(close))).orElse(unit);
        }
        List<JavaToken> list = new ArrayList<>();
        if (unit != null && unit.getTokenRange().isPresent()) {
            JavaToken token = unit.getTokenRange().get().getBegin();
            while (token.getPreviousToken().isPresent()) {
                token = token.getPreviousToken().get();
            }
            for (; token != null; token = token.getNextToken().orElse(null)) {
                list.add(token);
            }
        }
        tokens = list.toArray(new JavaToken[0]);
        tokenStarts = new int[tokens.length + 1];
        int offset = 0;
        for (int i = 0; i < tokens.length; i++) {
            tokenStarts[i] = offset;
            tokenIndex.put(tokens[i], i);
            offset += tokens[i].getText().length();
        }
        tokenStarts[tokens.length] = offset;
        if (unit == null || offset != newText.length()) {
            // Text that still does not parse, or whose tokens do not cover every character, leaves
            // no tree at all: getClasses gives an empty array, getPackageName gives "" and
            // getImportList gives null. IntelliJ's parser instead keeps a tree with error elements
            // and still finds the classes, package and imports.
            unit = null;
            tokens = new JavaToken[0];
            tokenStarts = new int[] {0};
            tokenIndex.clear();
        } else {
            unit.setData(FILE_KEY, this);
            unit.walk(this::indexNode);
        }
        root = new SourceElement(this, Kind.FILE, 0, newText.length(), unit);
        Map<String, SourceElement> rebound = new LinkedHashMap<>();
        for (SourceElement element : cache.values()) {
            Node node = index.get(element.key());
            if (node == null) {
                element.invalidate();
            } else {
                element.node = node;
                rebound.put(element.key(), element);
            }
        }
        cache = rebound;
    }

    private void indexNode(Node node) {
        Kind kind = kindOf(node);
        if (kind != null && node.getTokenRange().isPresent()) {
            int[] range = range(kind, node);
            index.put(SourceElement.key(kind, range[0], range[1], node), node);
        }
        if (isModifierOwner(node)) {
            int[] range = range(Kind.MODIFIER_LIST, node);
            index.put(SourceElement.key(Kind.MODIFIER_LIST, range[0], range[1], node), node);
        }
        if (node instanceof CallableDeclaration) {
            int[] range = range(Kind.PARAMETER_LIST, node);
            index.put(SourceElement.key(Kind.PARAMETER_LIST, range[0], range[1], node), node);
        }
        if (node instanceof CompilationUnit) {
            int[] range = range(Kind.IMPORT_LIST, node);
            index.put(SourceElement.key(Kind.IMPORT_LIST, range[0], range[1], node), node);
        }
    }

    // ---- nodes, kinds and ranges ------------------------------------------------------------------------

    static boolean isModifierOwner(Node node) {
        return node instanceof TypeDeclaration || node instanceof CallableDeclaration
            || node instanceof FieldDeclaration || node instanceof Parameter;
    }

    /** The element kind of a node, or null for nodes that are only tokens or only a grouping. */
    static Kind kindOf(Node node) {
        if (node instanceof CompilationUnit) {
            return Kind.FILE;
        } else if (node instanceof TypeDeclaration) {
            return Kind.CLASS;
        } else if (node instanceof CallableDeclaration) {
            return Kind.METHOD;
        } else if (node instanceof VariableDeclarator && node.getParentNode().orElse(null) instanceof FieldDeclaration) {
            return Kind.FIELD;
        } else if (node instanceof Parameter) {
            return Kind.PARAMETER;
        } else if (node instanceof AnnotationExpr) {
            return Kind.ANNOTATION;
        } else if (node instanceof BlockStmt) {
            return Kind.CODE_BLOCK;
        } else if (node instanceof MethodCallExpr) {
            return Kind.CALL;
        } else if (node instanceof ObjectCreationExpr) {
            return Kind.NEW;
        } else if (node instanceof ImportDeclaration) {
            return ((ImportDeclaration) node).isStatic() ? Kind.IMPORT_STATIC : Kind.IMPORT;
        } else if (node instanceof FieldDeclaration || node instanceof SimpleName || node instanceof Name
            || node instanceof Modifier || node instanceof Comment) {
            return null;
        }
        return Kind.GENERIC;
    }

    int tokenAt(int offset) {
        int low = 0;
        int high = tokens.length - 1;
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (tokenStarts[mid] <= offset) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    int tokenCount() {
        return tokens.length;
    }

    JavaToken token(int i) {
        return tokens[i];
    }

    int tokenStart(int i) {
        return tokenStarts[i];
    }

    int startOf(Node node) {
        return tokenStarts[tokenIndex.get(node.getTokenRange().get().getBegin())];
    }

    int endOf(Node node) {
        JavaToken last = node.getTokenRange().get().getEnd();
        return tokenStarts[tokenIndex.get(last)] + last.getText().length();
    }

    /** The [start, end) offsets of the element of the given kind over the node. */
    int[] range(Kind kind, Node node) {
        switch (kind) {
            case CLASS:
            case METHOD:
                return new int[] {leadingCommentStart(node), endOf(node)};
            case FIELD: {
                FieldDeclaration field = (FieldDeclaration) node.getParentNode().get();
                if (field.getVariables().size() == 1) {
                    return new int[] {leadingCommentStart(field), endOf(field)};
                }
                return field.getVariable(0) == node ? new int[] {leadingCommentStart(field), endOf(node)}
                    : new int[] {startOf(node), endOf(node)};
            }
            case MODIFIER_LIST: {
                List<Node> parts = new ArrayList<>();
                parts.addAll(((com.github.javaparser.ast.nodeTypes.NodeWithModifiers<?>) node).getModifiers());
                parts.addAll(((com.github.javaparser.ast.nodeTypes.NodeWithAnnotations<?>) node).getAnnotations());
                if (parts.isEmpty()) {
                    int start = startOf(node);
                    return new int[] {start, start};
                }
                int start = Integer.MAX_VALUE;
                int end = 0;
                for (Node part : parts) {
                    start = Math.min(start, startOf(part));
                    end = Math.max(end, endOf(part));
                }
                return new int[] {start, end};
            }
            case PARAMETER_LIST: {
                int i = tokenIndex.get(((CallableDeclaration<?>) node).getName().getTokenRange().get().getEnd()) + 1;
                while (i < tokens.length && !"(".equals(tokens[i].getText())) {
                    i++;
                }
                int open = i;
                int depth = 0;
                for (; i < tokens.length; i++) {
                    String t = tokens[i].getText();
                    depth += "(".equals(t) ? 1 : ")".equals(t) ? -1 : 0;
                    if (depth == 0) {
                        break;
                    }
                }
                return new int[] {tokenStarts[open], tokenStarts[Math.min(i, tokens.length - 1)] + 1};
            }
            case IMPORT_LIST: {
                CompilationUnit cu = (CompilationUnit) node;
                if (!cu.getImports().isEmpty()) {
                    return new int[] {startOf(cu.getImport(0)), endOf(cu.getImport(cu.getImports().size() - 1))};
                }
                int at = cu.getPackageDeclaration().map(this::endOf).orElse(0);
                return new int[] {at, at};
            }
            default:
                return new int[] {startOf(node), endOf(node)};
        }
    }

    /**
     * Where a declaration starts with the comments bound to it, as in IntelliJ: comments right before it
     * that begin their own line and are not separated from it by a blank line.
     */
    private int leadingCommentStart(Node node) {
        int first = tokenIndex.get(node.getTokenRange().get().getBegin());
        int start = tokenStarts[first];
        int i = first - 1;
        while (i >= 0) {
            int newlines = 0;
            while (i >= 0 && tokens[i].getCategory().isWhitespace()) {
                newlines += tokens[i].getCategory().isEndOfLine() ? 1 : 0;
                i--;
            }
            if (newlines > 1 || i < 0 || !tokens[i].getCategory().isComment()) {
                break;
            }
            int before = i - 1;
            while (before >= 0 && tokens[before].getCategory().isWhitespaceButNotEndOfLine()) {
                before--;
            }
            if (before >= 0 && !tokens[before].getCategory().isEndOfLine()) {
                break;
            }
            start = tokenStarts[i];
            i--;
        }
        return start;
    }

    // ---- elements ---------------------------------------------------------------------------------------

    synchronized SourceElement elementFor(Kind kind, Node node) {
        if (node == null || node.findCompilationUnit().orElse(null) != unit || !node.getTokenRange().isPresent()) {
            return null;
        }
        int[] range = range(kind, node);
        String key = SourceElement.key(kind, range[0], range[1], node);
        SourceElement element = cache.get(key);
        if (element == null) {
            element = SourceElement.create(this, kind, range[0], range[1], node);
            cache.put(key, element);
        }
        return element;
    }

    SourceElement elementFor(Node node) {
        Kind kind = node == null ? null : kindOf(node);
        return kind == null ? null : elementFor(kind, node);
    }

    synchronized SourceElement leaf(Kind kind, int start, int end, PsiElement parent) {
        String key = SourceElement.key(kind, start, end, null);
        SourceElement element = cache.get(key);
        if (element == null) {
            element = SourceElement.create(this, kind, start, end, null);
            element.leafParent = parent;
            cache.put(key, element);
        }
        return element;
    }

    /** The element of the kind over exactly [start, end), or else the first one of the kind starting at start. */
    synchronized SourceElement find(Kind kind, int start, int end) {
        sync();
        for (Map.Entry<String, Node> entry : index.entrySet()) {
            if (entry.getKey().equals(SourceElement.key(kind, start, end, entry.getValue()))) {
                return elementFor(kind, entry.getValue());
            }
        }
        for (Map.Entry<String, Node> entry : index.entrySet()) {
            if (entry.getKey().startsWith(kind.name() + ":" + start + ":")) {
                return elementFor(kind, entry.getValue());
            }
        }
        return null;
    }

    SourceElement root() {
        sync();
        return root;
    }

    // ---- PsiJavaFile ------------------------------------------------------------------------------------

    @Override
    public String getText() {
        return text();
    }

    @Override
    public TextRange getTextRange() {
        return new TextRange(0, text().length());
    }

    @Override
    public PsiClass[] getClasses() {
        CompilationUnit cu = unit();
        if (cu == null) {
            return PsiClass.EMPTY_ARRAY;
        }
        return cu.getTypes().stream().map(this::elementFor).toArray(PsiClass[]::new);
    }

    @Override
    public String getPackageName() {
        CompilationUnit cu = unit();
        return cu == null ? "" : cu.getPackageDeclaration().map(p -> p.getNameAsString()).orElse("");
    }

    @Override
    public PsiImportList getImportList() {
        CompilationUnit cu = unit();
        return cu == null ? null : (PsiImportList) elementFor(Kind.IMPORT_LIST, cu);
    }

    @Override
    public PsiElement[] getChildren() {
        return root().children(this);
    }

    @Override
    public PsiElement add(PsiElement element) {
        return root().add(element);
    }

    @Override
    public PsiElement addBefore(PsiElement element, PsiElement anchor) {
        return root().addBefore(element, anchor);
    }

    @Override
    public PsiElement addAfter(PsiElement element, PsiElement anchor) {
        return root().addAfter(element, anchor);
    }

    @Override
    public PsiElement copy() {
        return new JavaFileImpl(manager, null, getName(), getText());
    }
}
