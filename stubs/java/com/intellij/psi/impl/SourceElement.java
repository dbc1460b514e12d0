// Stand-in for IntelliJ's source PSI elements (PsiClassImpl, PsiMethodImpl, PsiWhiteSpaceImpl, ...): one
// generic element over a range of a JavaFileImpl's text and the JavaParser node there. The nested classes
// only add the interface of their kind; all behaviour is here, chosen by the kind.
package com.intellij.psi.impl;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.RecordDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.Name;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.nodeTypes.NodeWithAnnotations;
import com.github.javaparser.ast.nodeTypes.NodeWithModifiers;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.JavaToken;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiImportStaticStatement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiWhiteSpace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class SourceElement implements PsiElement {
    /** Element kinds; FILE is the file's own tree root. */
    public enum Kind {
        FILE, CLASS, METHOD, FIELD, PARAMETER, PARAMETER_LIST, MODIFIER_LIST, ANNOTATION, CODE_BLOCK, CALL, NEW,
        IMPORT_LIST, IMPORT, IMPORT_STATIC, GENERIC, COMMENT, WHITESPACE, LEAF
    }

    private static final Set<String> JAVA_LANG_ANNOTATIONS =
        Set.of("Override", "Deprecated", "SuppressWarnings", "FunctionalInterface", "SafeVarargs");

    final JavaFileImpl file;

    final Kind kind;

    int start;

    int end;

    /** The node of the element; for MODIFIER_LIST and PARAMETER_LIST their owner, for IMPORT_LIST the unit. */
    Node node;

    PsiElement leafParent;

    private boolean valid = true;

    SourceElement(JavaFileImpl file, Kind kind, int start, int end, Node node) {
        this.file = file;
        this.kind = kind;
        this.start = start;
        this.end = end;
        this.node = node;
    }

    static SourceElement create(JavaFileImpl file, Kind kind, int start, int end, Node node) {
        switch (kind) {
            case CLASS: return new Cls(file, kind, start, end, node);
            case METHOD: return new Method(file, kind, start, end, node);
            case FIELD: return new Field(file, kind, start, end, node);
            case PARAMETER: return new Param(file, kind, start, end, node);
            case PARAMETER_LIST: return new ParamList(file, kind, start, end, node);
            case MODIFIER_LIST: return new ModList(file, kind, start, end, node);
            case ANNOTATION: return new Annotation(file, kind, start, end, node);
            case CODE_BLOCK: return new Block(file, kind, start, end, node);
            case CALL: return new Call(file, kind, start, end, node);
            case NEW: return new New(file, kind, start, end, node);
            case IMPORT_LIST: return new ImportList(file, kind, start, end, node);
            case IMPORT: return new Import(file, kind, start, end, node);
            case IMPORT_STATIC: return new StaticImport(file, kind, start, end, node);
            case COMMENT: return new CommentImpl(file, kind, start, end, node);
            case WHITESPACE: return new WhiteSpace(file, kind, start, end, node);
            default: return new SourceElement(file, kind, start, end, node);
        }
    }

    static String key(Kind kind, int start, int end, Node node) {
        String name = kind == Kind.GENERIC && node != null ? "G" + node.getClass().getSimpleName() : kind.name();
        return name + ":" + start + ":" + end;
    }

    String key() {
        return key(kind, start, end, node);
    }

    boolean isLeaf() {
        return kind == Kind.COMMENT || kind == Kind.WHITESPACE || kind == Kind.LEAF;
    }

    void invalidate() {
        valid = false;
    }

    // ---- PsiElement -------------------------------------------------------------------------------------

    @Override
    public Project getProject() {
        return file.getProject();
    }

    @Override
    public String getText() {
        synchronized (file) {
            String text = file.text();
            return valid ? text.substring(start, end) : null;
        }
    }

    @Override
    public TextRange getTextRange() {
        synchronized (file) {
            file.sync();
            return new TextRange(start, end);
        }
    }

    @Override
    public PsiFile getContainingFile() {
        return file;
    }

    @Override
    public boolean isValid() {
        file.sync();
        return valid;
    }

    @Override
    public PsiElement getParent() {
        file.sync();
        if (isLeaf()) {
            return leafParent;
        }
        switch (kind) {
            case FILE:
            case IMPORT_LIST:
                return kind == Kind.FILE ? file.getParent() : file;
            case MODIFIER_LIST:
                return node instanceof FieldDeclaration
                    ? file.elementFor(((FieldDeclaration) node).getVariable(0)) : file.elementFor(node);
            case PARAMETER_LIST:
                return file.elementFor(node);
            default:
                break;
        }
        Node parent = node.getParentNode().orElse(null);
        if ((node instanceof AnnotationExpr && JavaFileImpl.isModifierOwner(parent)
            && ((NodeWithAnnotations<?>) parent).getAnnotations().contains(node))) {
            return file.elementFor(Kind.MODIFIER_LIST, parent);
        }
        if (node instanceof Parameter && parent instanceof CallableDeclaration) {
            return file.elementFor(Kind.PARAMETER_LIST, parent);
        }
        if (node instanceof ImportDeclaration) {
            return file.getImportList();
        }
        if (kind == Kind.FIELD) {
            parent = parent.getParentNode().orElse(null);
        }
        for (; parent != null; parent = parent.getParentNode().orElse(null)) {
            if (parent instanceof CompilationUnit) {
                return file;
            }
            SourceElement element = file.elementFor(parent);
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    @Override
    public PsiElement[] getChildren() {
        return children(this);
    }

    /** The child elements in text order, with white space, comments and other tokens as leaves. */
    PsiElement[] children(PsiElement self) {
        synchronized (file) {
            file.sync();
            if (!valid || isLeaf() || file.tokenCount() == 0) {
                return EMPTY_ARRAY;
            }
            List<SourceElement> kids = new ArrayList<>();
            for (Node child : childNodes()) {
                Kind childKind = JavaFileImpl.kindOf(child);
                if (childKind != null) {
                    kids.add(file.elementFor(childKind, child));
                }
            }
            if (JavaFileImpl.isModifierOwner(node) && kind != Kind.MODIFIER_LIST) {
                kids.add(file.elementFor(Kind.MODIFIER_LIST, node));
            }
            if (kind == Kind.FIELD && isFirstVariable()) {
                kids.add(file.elementFor(Kind.MODIFIER_LIST, node.getParentNode().get()));
            }
            if (kind == Kind.METHOD) {
                kids.add(file.elementFor(Kind.PARAMETER_LIST, node));
            }
            // An import list child exists here only when the file has imports, unlike IntelliJ,
            // where a Java file always has a PsiImportList child, empty or not.
            if (kind == Kind.FILE && !((CompilationUnit) node).getImports().isEmpty()) {
                kids.add(file.elementFor(Kind.IMPORT_LIST, node));
            }
            kids.removeIf(kid -> kid == null || kid.start < start || kid.end > end || kid == this);
            kids.sort(Comparator.comparingInt((SourceElement kid) -> kid.start).thenComparingInt(kid -> kid.end));
            List<PsiElement> result = new ArrayList<>();
            int position = start;
            for (SourceElement kid : kids) {
                if (kid.start < position || result.contains(kid)) {
                    continue;
                }
                addLeaves(position, kid.start, self, result);
                result.add(kid);
                position = kid.end;
            }
            addLeaves(position, end, self, result);
            return result.toArray(EMPTY_ARRAY);
        }
    }

    private boolean isFirstVariable() {
        return ((FieldDeclaration) node.getParentNode().get()).getVariable(0) == node;
    }

    private List<Node> childNodes() {
        List<Node> result = new ArrayList<>();
        switch (kind) {
            case MODIFIER_LIST:
                result.addAll(((NodeWithAnnotations<?>) node).getAnnotations());
                return result;
            case PARAMETER_LIST:
                result.addAll(((CallableDeclaration<?>) node).getParameters());
                return result;
            case IMPORT_LIST:
                result.addAll(((CompilationUnit) node).getImports());
                return result;
            case FIELD:
                node.getChildNodes().stream().filter(child -> !(child instanceof SimpleName)).forEach(result::add);
                return result;
            default:
                break;
        }
        for (Node child : node.getChildNodes()) {
            if (child instanceof Comment || child instanceof SimpleName || child instanceof Name
                || child instanceof Modifier || child instanceof ImportDeclaration
                || (child instanceof AnnotationExpr && JavaFileImpl.isModifierOwner(node))
                || (child instanceof Parameter && node instanceof CallableDeclaration)) {
                continue;
            }
            if (child instanceof FieldDeclaration) {
                result.addAll(((FieldDeclaration) child).getVariables());
            } else {
                result.add(child);
            }
        }
        return result;
    }

    private void addLeaves(int from, int to, PsiElement parent, List<PsiElement> result) {
        int i = file.tokenAt(from);
        while (i < file.tokenCount() && file.tokenStart(i) < to) {
            JavaToken token = file.token(i);
            int tokenStart = file.tokenStart(i);
            if (token.getCategory().isWhitespace()) {
                int j = i;
                while (j < file.tokenCount() && file.tokenStart(j) < to && file.token(j).getCategory().isWhitespace()) {
                    j++;
                }
                result.add(file.leaf(Kind.WHITESPACE, tokenStart, Math.min(file.tokenStart(j), to), parent));
                i = j;
                continue;
            }
            // Every token that is not white space or a comment becomes a plain LEAF element,
            // unlike IntelliJ, where names are PsiIdentifier and keywords PsiKeyword elements.
            Kind leafKind = token.getCategory().isComment() ? Kind.COMMENT : Kind.LEAF;
            result.add(file.leaf(leafKind, tokenStart, Math.min(file.tokenStart(i + 1), to), parent));
            i++;
        }
    }

    private PsiElement sibling(int step) {
        PsiElement parent = getParent();
        if (parent == null) {
            return null;
        }
        PsiElement[] siblings = parent.getChildren();
        for (int i = 0; i < siblings.length; i++) {
            if (siblings[i] == this) {
                int at = i + step;
                return at >= 0 && at < siblings.length ? siblings[at] : null;
            }
        }
        return null;
    }

    @Override
    public PsiElement getNextSibling() {
        return sibling(1);
    }

    @Override
    public PsiElement getPrevSibling() {
        return sibling(-1);
    }

    // ---- edits ------------------------------------------------------------------------------------------

    /** A detached copy: the same element in an in-memory copy of the whole file. */
    @Override
    public PsiElement copy() {
        synchronized (file) {
            file.sync();
            // The copy keeps the whole file around the element, so it still has its parents and
            // siblings, unlike IntelliJ, where a copied element sits alone in a holder.
            JavaFileImpl holder = new JavaFileImpl(file.getManager(), null, file.getName(), file.text());
            return kind == Kind.FILE ? holder : holder.find(kind, start, end);
        }
    }

    @Override
    public void delete() {
        synchronized (file) {
            file.sync();
            String text = file.text();
            int from = start;
            int to = end;
            if (kind == Kind.CLASS || kind == Kind.METHOD || kind == Kind.FIELD || kind == Kind.IMPORT
                || kind == Kind.IMPORT_STATIC) {
                int lineStart = start;
                while (lineStart > 0 && (text.charAt(lineStart - 1) == ' ' || text.charAt(lineStart - 1) == '\t')) {
                    lineStart--;
                }
                int lineEnd = end;
                while (lineEnd < text.length() && (text.charAt(lineEnd) == ' ' || text.charAt(lineEnd) == '\t')) {
                    lineEnd++;
                }
                if ((lineStart == 0 || text.charAt(lineStart - 1) == '\n')
                    && (lineEnd == text.length() || text.charAt(lineEnd) == '\n')) {
                    from = lineStart;
                    to = Math.min(lineEnd + 1, text.length());
                    boolean blankBefore = from >= 2 && text.charAt(from - 1) == '\n' && text.charAt(from - 2) == '\n';
                    String rest = text.substring(to).stripLeading();
                    if (blankBefore && to < text.length() && text.charAt(to) == '\n') {
                        to++;
                    } else if (blankBefore && rest.startsWith("}")) {
                        from--;
                    }
                }
            }
            file.edit(from, to, "", this);
        }
    }

    @Override
    public PsiElement add(PsiElement element) {
        String added = element.getText();
        synchronized (file) {
            file.sync();
            String text = file.text();
            Kind addedKind = kindOf(element);
            switch (kind) {
                case CLASS:
                case CODE_BLOCK: {
                    int close = end - 1;
                    int lineStart = text.lastIndexOf('\n', close - 1) + 1;
                    String ownIndent = indentAt(start);
                    String indent = memberIndent(ownIndent);
                    String body = reindent(added, indent);
                    if (text.substring(lineStart, close).isBlank()) {
                        int previous = lineStart - 1;
                        while (previous > 0 && Character.isWhitespace(text.charAt(previous - 1))) {
                            previous--;
                        }
                        String gap = previous > 0 && text.charAt(previous - 1) == '{' ? "" : "\n";
                        file.edit(lineStart, lineStart, gap + indent + body + "\n", null);
                        int at = lineStart + gap.length() + indent.length();
                        return file.find(addedKind, at, at + body.length());
                    }
                    file.edit(close, close, "\n" + indent + body + "\n" + ownIndent, null);
                    int at = close + 1 + indent.length();
                    return file.find(addedKind, at, at + body.length());
                }
                case IMPORT_LIST: {
                    if (start < end) {
                        file.edit(end, end, "\n" + added, null);
                        return file.find(addedKind, end + 1, end + 1 + added.length());
                    }
                    if (start > 0) {
                        file.edit(start, start, "\n\n" + added, null);
                        return file.find(addedKind, start + 2, start + 2 + added.length());
                    }
                    file.edit(0, 0, added + "\n\n", null);
                    return file.find(addedKind, 0, added.length());
                }
                case FILE: {
                    String gap = text.isEmpty() ? "" : text.endsWith("\n") ? "\n" : "\n\n";
                    file.edit(text.length(), text.length(), gap + added + "\n", null);
                    int at = text.length() + gap.length();
                    return file.find(addedKind, at, at + added.length());
                }
                default:
                    // Any other kind refuses the add with UnsupportedOperationException, while
                    // IntelliJ also accepts additions to kinds such as a parameter list and
                    // reports a refused add with IncorrectOperationException.
                    throw new UnsupportedOperationException("cannot add to " + kind);
            }
        }
    }

    @Override
    public PsiElement addBefore(PsiElement element, PsiElement anchor) {
        if (!(anchor instanceof SourceElement)) {
            return add(element);
        }
        String added = element.getText();
        synchronized (file) {
            file.sync();
            SourceElement at = (SourceElement) anchor;
            String indent = indentAt(at.start);
            String body = reindent(added, indent);
            int position = at.start;
            boolean ownLine = file.text().substring(file.text().lastIndexOf('\n', position - 1) + 1, position).isBlank();
            file.edit(position, position, body + (ownLine ? "\n" + indent : " "), null);
            return file.find(kindOf(element), position, position + body.length());
        }
    }

    @Override
    public PsiElement addAfter(PsiElement element, PsiElement anchor) {
        // A null anchor falls through to add, which appends at the end, unlike IntelliJ, where
        // addAfter with a null anchor inserts the element as the first child.
        if (!(anchor instanceof SourceElement)) {
            return add(element);
        }
        String added = element.getText();
        synchronized (file) {
            file.sync();
            SourceElement at = (SourceElement) anchor;
            String indent = indentAt(at.start);
            String body = reindent(added, indent);
            int position = at.end;
            file.edit(position, position, "\n" + indent + body, null);
            int from = position + 1 + indent.length();
            return file.find(kindOf(element), from, from + body.length());
        }
    }

    @Override
    public PsiElement replace(PsiElement newElement) {
        String added = newElement.getText();
        synchronized (file) {
            file.sync();
            String body = reindent(added, indentAt(start));
            int from = start;
            file.edit(start, end, body, this);
            return file.find(kindOf(newElement), from, from + body.length());
        }
    }

    private static Kind kindOf(PsiElement element) {
        if (element instanceof SourceElement) {
            return ((SourceElement) element).kind;
        }
        return element instanceof PsiMethod ? Kind.METHOD : element instanceof PsiField ? Kind.FIELD
            : element instanceof PsiClass ? Kind.CLASS : Kind.GENERIC;
    }

    /** The white space before the start of the line holding the offset. */
    private String indentAt(int offset) {
        String text = file.text();
        int lineStart = text.lastIndexOf('\n', offset - 1) + 1;
        int i = lineStart;
        while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
            i++;
        }
        return text.substring(lineStart, i);
    }

    /** The indent of the first member or statement, else one level (4 spaces) deeper than the owner. */
    private String memberIndent(String ownIndent) {
        for (PsiElement child : getChildren()) {
            if (child instanceof SourceElement && !((SourceElement) child).isLeaf()
                && ((SourceElement) child).kind != Kind.MODIFIER_LIST) {
                String indent = indentAt(((SourceElement) child).start);
                if (indent.length() > ownIndent.length()) {
                    return indent;
                }
            }
        }
        return ownIndent + "    ";
    }

    /** Moves the lines after the first so that the least indented of them gets the given indent. */
    static String reindent(String text, String indent) {
        String[] lines = text.replace("\r\n", "\n").split("\n", -1);
        if (lines.length == 1) {
            return text;
        }
        int common = Integer.MAX_VALUE;
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].isBlank()) {
                int n = 0;
                while (n < lines[i].length() && (lines[i].charAt(n) == ' ' || lines[i].charAt(n) == '\t')) {
                    n++;
                }
                common = Math.min(common, n);
            }
        }
        StringBuilder result = new StringBuilder(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            result.append('\n');
            if (!lines[i].isBlank()) {
                result.append(indent).append(lines[i].substring(common));
            }
        }
        return result.toString();
    }

    // ---- members of the kinds ---------------------------------------------------------------------------

    private Node owner() {
        return kind == Kind.FIELD ? node.getParentNode().orElse(null) : node;
    }

    private Resolver resolver() {
        return Resolver.getInstance(getProject());
    }

    public String getName() {
        file.sync();
        if (node instanceof TypeDeclaration || node instanceof CallableDeclaration) {
            return ((com.github.javaparser.ast.nodeTypes.NodeWithSimpleName<?>) node).getNameAsString();
        } else if (node instanceof VariableDeclarator) {
            return ((VariableDeclarator) node).getNameAsString();
        } else if (node instanceof Parameter) {
            return ((Parameter) node).getNameAsString();
        }
        return null;
    }

    public String getQualifiedName() {
        file.sync();
        if (node instanceof TypeDeclaration) {
            String name = ((TypeDeclaration<?>) node).getFullyQualifiedName().orElse(null);
            return name != null && name.startsWith(JavaFileImpl.DUMMY_CLASS + ".") ? null : name;
        } else if (node instanceof ImportDeclaration) {
            return ((ImportDeclaration) node).getNameAsString();
        } else if (node instanceof AnnotationExpr) {
            return annotationName((AnnotationExpr) node);
        }
        return null;
    }

    private String annotationName(AnnotationExpr annotation) {
        String written = annotation.getNameAsString();
        if (written.contains(".")) {
            return written;
        }
        CompilationUnit unit = annotation.findCompilationUnit().orElse(null);
        if (unit != null) {
            for (ImportDeclaration imported : unit.getImports()) {
                if (!imported.isAsterisk() && !imported.isStatic() && imported.getName().getIdentifier().equals(written)) {
                    return imported.getNameAsString();
                }
            }
        }
        String resolved = resolver().annotationName(annotation);
        if (resolved != null) {
            return resolved;
        }
        return JAVA_LANG_ANNOTATIONS.contains(written) ? "java.lang." + written : written;
    }

    public boolean isInterface() {
        file.sync();
        return node instanceof ClassOrInterfaceDeclaration && ((ClassOrInterfaceDeclaration) node).isInterface()
            || node instanceof AnnotationDeclaration;
    }

    public boolean isEnum() {
        file.sync();
        return node instanceof EnumDeclaration;
    }

    public boolean isAnnotationType() {
        file.sync();
        return node instanceof AnnotationDeclaration;
    }

    private List<SourceElement> members(Class<?> type) {
        file.sync();
        List<SourceElement> result = new ArrayList<>();
        if (node instanceof TypeDeclaration) {
            for (BodyDeclaration<?> member : ((TypeDeclaration<?>) node).getMembers()) {
                if (member instanceof FieldDeclaration && type == VariableDeclarator.class) {
                    ((FieldDeclaration) member).getVariables().forEach(v -> result.add(file.elementFor(v)));
                } else if (type.isInstance(member)) {
                    result.add(file.elementFor(member));
                }
            }
        }
        result.removeIf(java.util.Objects::isNull);
        return result;
    }

    public PsiMethod[] getMethods() {
        return members(CallableDeclaration.class).toArray(PsiMethod.EMPTY_ARRAY);
    }

    public PsiMethod[] getConstructors() {
        return members(ConstructorDeclaration.class).toArray(PsiMethod.EMPTY_ARRAY);
    }

    public PsiField[] getFields() {
        return members(VariableDeclarator.class).toArray(PsiField.EMPTY_ARRAY);
    }

    public PsiClass[] getInnerClasses() {
        return members(TypeDeclaration.class).toArray(PsiClass.EMPTY_ARRAY);
    }

    public PsiClass[] getSupers() {
        file.sync();
        List<PsiClass> result = new ArrayList<>();
        List<ClassOrInterfaceType> written = new ArrayList<>();
        if (node instanceof ClassOrInterfaceDeclaration) {
            written.addAll(((ClassOrInterfaceDeclaration) node).getExtendedTypes());
            written.addAll(((ClassOrInterfaceDeclaration) node).getImplementedTypes());
        } else if (node instanceof EnumDeclaration) {
            written.addAll(((EnumDeclaration) node).getImplementedTypes());
        } else if (node instanceof RecordDeclaration) {
            written.addAll(((RecordDeclaration) node).getImplementedTypes());
        }
        for (ClassOrInterfaceType type : written) {
            PsiClass resolved = resolver().resolveType(type);
            if (resolved != null) {
                result.add(resolved);
            }
        }
        boolean hasSuperClass = node instanceof ClassOrInterfaceDeclaration
            && !((ClassOrInterfaceDeclaration) node).isInterface()
            && !((ClassOrInterfaceDeclaration) node).getExtendedTypes().isEmpty();
        if (!hasSuperClass && node instanceof TypeDeclaration) {
            String base = node instanceof EnumDeclaration ? "java.lang.Enum"
                : node instanceof RecordDeclaration ? "java.lang.Record" : "java.lang.Object";
            PsiClass baseClass = resolver().findClass(base);
            if (baseClass != null) {
                result.add(0, baseClass);
            }
        }
        return result.toArray(PsiClass.EMPTY_ARRAY);
    }

    public PsiClass getContainingClass() {
        file.sync();
        Node start = kind == Kind.FIELD ? owner() : node;
        for (Node parent = start.getParentNode().orElse(null); parent != null;
            parent = parent.getParentNode().orElse(null)) {
            if (parent instanceof TypeDeclaration) {
                if (JavaFileImpl.DUMMY_CLASS.equals(((TypeDeclaration<?>) parent).getNameAsString())) {
                    return null;
                }
                return (PsiClass) file.elementFor(parent);
            }
        }
        return null;
    }

    public PsiModifierList getModifierList() {
        file.sync();
        if (kind == Kind.MODIFIER_LIST) {
            return (PsiModifierList) this;
        }
        Node owner = owner();
        return JavaFileImpl.isModifierOwner(owner) ? (PsiModifierList) file.elementFor(Kind.MODIFIER_LIST, owner) : null;
    }

    public boolean hasExplicitModifier(String name) {
        file.sync();
        Node owner = owner();
        if (!(owner instanceof NodeWithModifiers)) {
            return false;
        }
        for (Modifier modifier : ((NodeWithModifiers<?>) owner).getModifiers()) {
            if (modifier.getKeyword().asString().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Written modifiers plus the implicit ones of interface, enum and nested type members. */
    public boolean hasModifierProperty(String name) {
        file.sync();
        if ("packageLocal".equals(name)) {
            return !hasModifierProperty("public") && !hasModifierProperty("protected")
                && !hasModifierProperty("private");
        }
        if (hasExplicitModifier(name)) {
            return true;
        }
        Node owner = owner();
        Node container = owner == null ? null : owner.getParentNode().orElse(null);
        boolean inInterface = container instanceof ClassOrInterfaceDeclaration
            && ((ClassOrInterfaceDeclaration) container).isInterface() || container instanceof AnnotationDeclaration;
        if (owner instanceof MethodDeclaration) {
            MethodDeclaration method = (MethodDeclaration) owner;
            if (inInterface) {
                boolean isPrivate = hasExplicitModifier("private");
                return "public".equals(name) && !isPrivate
                    || "abstract".equals(name) && method.getBody().isEmpty() && !isPrivate
                    && !hasExplicitModifier("static") && !hasExplicitModifier("default");
            }
        } else if (owner instanceof ConstructorDeclaration) {
            return "private".equals(name) && container instanceof EnumDeclaration;
        } else if (owner instanceof FieldDeclaration) {
            return inInterface && ("public".equals(name) || "static".equals(name) || "final".equals(name));
        } else if (owner instanceof TypeDeclaration) {
            boolean isInterfaceType = owner instanceof ClassOrInterfaceDeclaration
                && ((ClassOrInterfaceDeclaration) owner).isInterface() || owner instanceof AnnotationDeclaration;
            boolean nested = container instanceof TypeDeclaration;
            return inInterface && ("public".equals(name) || "static".equals(name))
                || "static".equals(name) && nested && (isInterfaceType || owner instanceof EnumDeclaration
                || owner instanceof RecordDeclaration)
                || "abstract".equals(name) && isInterfaceType
                || "final".equals(name) && owner instanceof RecordDeclaration;
        }
        return false;
    }

    public PsiAnnotation[] getAnnotations() {
        file.sync();
        Node owner = owner();
        if (!(owner instanceof NodeWithAnnotations)) {
            return PsiAnnotation.EMPTY_ARRAY;
        }
        return ((NodeWithAnnotations<?>) owner).getAnnotations().stream()
            .map(file::elementFor).toArray(PsiAnnotation[]::new);
    }

    public PsiCodeBlock getBody() {
        file.sync();
        if (node instanceof MethodDeclaration) {
            return ((MethodDeclaration) node).getBody().map(b -> (PsiCodeBlock) file.elementFor(b)).orElse(null);
        }
        return node instanceof ConstructorDeclaration
            ? (PsiCodeBlock) file.elementFor(((ConstructorDeclaration) node).getBody()) : null;
    }

    public PsiParameterList getParameterList() {
        file.sync();
        return node instanceof CallableDeclaration ? (PsiParameterList) file.elementFor(Kind.PARAMETER_LIST, node) : null;
    }

    public PsiType getReturnType() {
        file.sync();
        return node instanceof MethodDeclaration
            ? TypeImpl.of(((MethodDeclaration) node).getType(), false, resolver()) : null;
    }

    public boolean isConstructor() {
        file.sync();
        return node instanceof ConstructorDeclaration;
    }

    public PsiType getType() {
        file.sync();
        if (node instanceof VariableDeclarator) {
            return TypeImpl.of(((VariableDeclarator) node).getType(), false, resolver());
        }
        return node instanceof Parameter
            ? TypeImpl.of(((Parameter) node).getType(), ((Parameter) node).isVarArgs(), resolver()) : null;
    }

    public PsiParameter[] getParameters() {
        file.sync();
        return ((CallableDeclaration<?>) node).getParameters().stream()
            .map(file::elementFor).toArray(PsiParameter[]::new);
    }

    public PsiImportStatement[] getImportStatements() {
        file.sync();
        return ((CompilationUnit) node).getImports().stream().filter(i -> !i.isStatic())
            .map(file::elementFor).toArray(PsiImportStatement[]::new);
    }

    public PsiImportStatementBase[] getAllImportStatements() {
        file.sync();
        return ((CompilationUnit) node).getImports().stream()
            .map(file::elementFor).toArray(PsiImportStatementBase[]::new);
    }

    public boolean isOnDemand() {
        file.sync();
        return ((ImportDeclaration) node).isAsterisk();
    }

    public PsiMethod resolveMethod() {
        Node call;
        synchronized (file) {
            file.sync();
            call = valid ? node : null;
        }
        return call == null ? null : resolver().resolveMethod(call);
    }

    @Override
    public String toString() {
        return kind + (getName() != null ? ":" + getName() : "") + "(" + start + "," + end + ")";
    }

    // ---- the kinds' interfaces --------------------------------------------------------------------------

    static final class Cls extends SourceElement implements PsiClass {
        Cls(JavaFileImpl file, Kind kind, int start, int end, Node node) {
            super(file, kind, start, end, node);
        }
    }

    static final class Method extends SourceElement implements PsiMethod {
        Method(JavaFileImpl file, Kind kind, int start, int end, Node node) {
            super(file, kind, start, end, node);
        }
    }

    static final class Field extends SourceElement implements PsiField {
        Field(JavaFileImpl file, Kind kind, int start, int end, Node node) {
            super(file, kind, start, end, node);
        }
    }

    static final class Param extends SourceElement implements PsiParameter {
        Param(JavaFileImpl file, Kind kind, int start, int end, Node node) {
            super(file, kind, start, end, node);
        }
    }

    static final class ParamList extends SourceElement implements PsiParameterList {
        ParamList(JavaFileImpl file, Kind kind, int start, int end, Node node) {
            super(file, kind, start, end, node);
        }
    }

    static final class ModList extends SourceElement implements PsiModifierList {
        ModList(JavaFileImpl file, Kind kind, int start, int end, Node node) {
            super(file, kind, start, end, node);
        }
    }

    static final class Annotation extends SourceElement implements PsiAnnotation {
        Annotation(JavaFileImpl file, Kind kind, int start, int end, Node node) {
            super(file, kind, start, end, node);
        }
    }

    static final class Block extends SourceElement implements PsiCodeBlock {
        Block(JavaFileImpl file, Kind kind, int start, int end, Node node) {
            super(file, kind, start, end, node);
        }
    }

    static final class Call extends SourceElement implements PsiMethodCallExpression {
        Call(JavaFileImpl file, Kind kind, int start, int end, Node node) {
            super(file, kind, start, end, node);
        }
    }

    static final class New extends SourceElement implements PsiNewExpression {
        New(JavaFileImpl file, Kind kind, int start, int end, Node node) {
            super(file, kind, start, end, node);
        }
    }

    static final class ImportList extends SourceElement implements PsiImportList {
        ImportList(JavaFileImpl file, Kind kind, int start, int end, Node node) {
            super(file, kind, start, end, node);
        }
    }

    static final class Import extends SourceElement implements PsiImportStatement {
        Import(JavaFileImpl file, Kind kind, int start, int end, Node node) {
            super(file, kind, start, end, node);
        }
    }

    static final class StaticImport extends SourceElement implements PsiImportStaticStatement {
        StaticImport(JavaFileImpl file, Kind kind, int start, int end, Node node) {
            super(file, kind, start, end, node);
        }
    }

    static final class CommentImpl extends SourceElement implements PsiComment {
        CommentImpl(JavaFileImpl file, Kind kind, int start, int end, Node node) {
            super(file, kind, start, end, node);
        }
    }

    static final class WhiteSpace extends SourceElement implements PsiWhiteSpace {
        WhiteSpace(JavaFileImpl file, Kind kind, int start, int end, Node node) {
            super(file, kind, start, end, node);
        }
    }
}
