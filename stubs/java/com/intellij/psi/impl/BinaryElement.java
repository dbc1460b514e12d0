// Stand-in for IntelliJ's compiled-class PSI (ClsClassImpl, ClsMethodImpl, ClsFieldImpl, ...): classes and
// members of library jars and the JDK, read through the symbol solver. They have names, modifiers, types
// and owners, but no text.
package com.intellij.psi.impl;

import com.github.javaparser.resolution.declarations.HasAccessSpecifier;
import com.github.javaparser.resolution.declarations.ResolvedClassDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedConstructorDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedFieldDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedMethodDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedMethodLikeDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedParameterDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedReferenceTypeDeclaration;
import com.github.javaparser.resolution.types.ResolvedReferenceType;
import com.github.javaparser.resolution.declarations.ResolvedReferenceTypeDeclaration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * One class carries every kind, and the nested subclasses only add the matching PSI interface.
 * Each method checks the kind with instanceof and gives an empty array or null where that kind
 * does not fit.
 */
public class BinaryElement implements PsiElement {
    final Resolver resolver;

    /** The declaration; for a parameter list or modifier list, the one of the owner. */
    final ResolvedDeclaration declaration;

    /** The owning element: the class of a member, the method of a parameter, the owner of a list. */
    final BinaryElement owner;

    private Map<String, BinaryElement> methods;

    BinaryElement(Resolver resolver, ResolvedDeclaration declaration, BinaryElement owner) {
        this.resolver = resolver;
        this.declaration = declaration;
        this.owner = owner;
    }

    /** The .class entry in its jar of this element's class. */
    public VirtualFile getClassFile() {
        BinaryElement top = this;
        while (!(top instanceof Cls) && top.owner != null) {
            top = top.owner;
        }
        return top instanceof Cls ? resolver.classFile((ResolvedReferenceTypeDeclaration) top.declaration) : null;
    }

    @Override
    public Project getProject() {
        return resolver.getProject();
    }

    /** Only parameter lists, parameters and modifier lists have a (made-up) text. */
    @Override
    public String getText() {
        if (this instanceof ParamList) {
            return java.util.Arrays.stream(getParameters()).map(PsiElement::getText)
                .collect(Collectors.joining(", ", "(", ")"));
        } else if (this instanceof Param) {
            return getType().getPresentableText() + " " + getName();
        } else if (this instanceof ModList) {
            return java.util.stream.Stream.of("public", "protected", "private", "abstract", "static", "default")
                .filter(this::hasModifierProperty).collect(Collectors.joining(" "));
        }
        return null;
    }

    @Override
    public TextRange getTextRange() {
        return null;
    }

    /**
     * Always null, while IntelliJ's compiled classes and members belong to a compiled PSI file.
     */
    @Override
    public PsiFile getContainingFile() {
        return null;
    }

    @Override
    public PsiElement getParent() {
        // A top-level class has no containing class, so it gets null here, where IntelliJ gives
        // its compiled file as the parent.
        return this instanceof Cls ? getContainingClass() : owner;
    }

    /**
     * Gives back the same object, where IntelliJ's copy makes a new element.
     */
    @Override
    public PsiElement copy() {
        return this;
    }

    public String getName() {
        if (declaration instanceof ResolvedParameterDeclaration) {
            ResolvedParameterDeclaration parameter = (ResolvedParameterDeclaration) declaration;
            return parameter.hasName() ? parameter.getName() : "arg" + indexInOwner();
        }
        return declaration.getName();
    }

    private int indexInOwner() {
        PsiParameter[] parameters = owner.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] == this) {
                return i;
            }
        }
        return 0;
    }

    private ResolvedReferenceTypeDeclaration type() {
        return (ResolvedReferenceTypeDeclaration) declaration;
    }

    public String getQualifiedName() {
        return this instanceof Cls ? type().getQualifiedName() : null;
    }

    public boolean isInterface() {
        return this instanceof Cls && (type().isInterface() || type().isAnnotation());
    }

    public boolean isEnum() {
        return this instanceof Cls && type().isEnum();
    }

    public boolean isAnnotationType() {
        return this instanceof Cls && type().isAnnotation();
    }

    private synchronized Map<String, BinaryElement> methodMap() {
        if (methods == null) {
            methods = new LinkedHashMap<>();
            List<ResolvedMethodLikeDeclaration> all = new ArrayList<>();
            try {
                all.addAll(type().getConstructors());
                // Constructors come first, then declared methods sorted by signature, so the order
                // differs from IntelliJ's compiled classes, which follow the class file.
                type().getDeclaredMethods().stream()
                    .sorted(Comparator.comparing(ResolvedMethodDeclaration::getSignature)).forEach(all::add);
            } catch (RuntimeException e) {
                // a class the solver cannot read fully keeps the methods read so far
            }
            for (ResolvedMethodLikeDeclaration method : all) {
                methods.putIfAbsent(signature(method), new Method(resolver, method, this));
            }
        }
        return methods;
    }

    private static String signature(ResolvedMethodLikeDeclaration method) {
        try {
            return method.getSignature();
        } catch (RuntimeException e) {
            return method.getName() + "#" + method.getNumberOfParams();
        }
    }

    synchronized PsiMethod method(ResolvedMethodLikeDeclaration method) {
        return (PsiMethod) methodMap().computeIfAbsent(signature(method), s -> new Method(resolver, method, this));
    }

    public PsiMethod[] getMethods() {
        return this instanceof Cls ? methodMap().values().toArray(PsiMethod.EMPTY_ARRAY) : PsiMethod.EMPTY_ARRAY;
    }

    public PsiMethod[] getConstructors() {
        return java.util.Arrays.stream(getMethods()).filter(PsiMethod::isConstructor).toArray(PsiMethod[]::new);
    }

    public PsiField[] getFields() {
        if (!(this instanceof Cls)) {
            return PsiField.EMPTY_ARRAY;
        }
        try {
            return type().getDeclaredFields().stream().map(f -> new Field(resolver, f, this)).toArray(PsiField[]::new);
        } catch (RuntimeException e) {
            return PsiField.EMPTY_ARRAY;
        }
    }

    public PsiClass[] getInnerClasses() {
        if (!(this instanceof Cls)) {
            return PsiClass.EMPTY_ARRAY;
        }
        try {
            return type().internalTypes().stream().map(t -> resolver.toPsiClass(t.asReferenceType()))
                .filter(java.util.Objects::nonNull).toArray(PsiClass[]::new);
        } catch (RuntimeException e) {
            return PsiClass.EMPTY_ARRAY;
        }
    }

    public PsiClass[] getSupers() {
        if (!(this instanceof Cls)) {
            return PsiClass.EMPTY_ARRAY;
        }
        List<PsiClass> result = new ArrayList<>();
        try {
            for (ResolvedReferenceType ancestor : type().getAncestors(true)) {
                PsiClass resolved = resolver.toPsiClass(ancestor.getTypeDeclaration().orElse(null));
                if (resolved != null) {
                    result.add(resolved);
                }
            }
        } catch (RuntimeException e) {
            // ancestors outside the classpath are left out
        }
        return result.toArray(PsiClass.EMPTY_ARRAY);
    }

    public PsiClass getContainingClass() {
        if (this instanceof Cls) {
            try {
                return type().containerType().map(resolver::toPsiClass).orElse(null);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return owner instanceof Cls ? (PsiClass) owner : null;
    }

    public PsiModifierList getModifierList() {
        return new ModList(resolver, declaration, this);
    }

    public boolean hasExplicitModifier(String name) {
        return hasModifierProperty(name);
    }

    /**
     * Only access, static, abstract and default are ever reported here, so final, synchronized and
     * native are never true, although IntelliJ reads all of them from the class file.
     */
    public boolean hasModifierProperty(String name) {
        if (this instanceof ModList) {
            return owner.hasModifierProperty(name);
        }
        try {
            if (declaration instanceof HasAccessSpecifier) {
                String access = ((HasAccessSpecifier) declaration).accessSpecifier().asString();
                if ("packageLocal".equals(name)) {
                    return access.isEmpty();
                }
                if (name.equals(access)) {
                    return true;
                }
            }
            if (declaration instanceof ResolvedMethodDeclaration) {
                ResolvedMethodDeclaration method = (ResolvedMethodDeclaration) declaration;
                return "static".equals(name) && method.isStatic() || "abstract".equals(name) && method.isAbstract()
                    || "default".equals(name) && method.isDefaultMethod();
            }
            if (declaration instanceof ResolvedFieldDeclaration) {
                return "static".equals(name) && ((ResolvedFieldDeclaration) declaration).isStatic();
            }
            // A class declaration is never an interface, so an abstract class is not reported as
            // abstract here, unlike IntelliJ.
            if (declaration instanceof ResolvedClassDeclaration) {
                return "abstract".equals(name) && type().isInterface();
            }
        } catch (RuntimeException e) {
            return false;
        }
        return "abstract".equals(name) && isInterface();
    }

    /**
     * No annotations are read, though IntelliJ's compiled PSI exposes the annotations kept in the
     * class file.
     */
    public PsiAnnotation[] getAnnotations() {
        return PsiAnnotation.EMPTY_ARRAY;
    }

    public PsiCodeBlock getBody() {
        return null;
    }

    public PsiParameterList getParameterList() {
        return new ParamList(resolver, declaration, this);
    }

    public PsiType getReturnType() {
        if (declaration instanceof ResolvedMethodDeclaration) {
            try {
                return TypeImpl.of(((ResolvedMethodDeclaration) declaration).getReturnType(), resolver);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    public boolean isConstructor() {
        return declaration instanceof ResolvedConstructorDeclaration;
    }

    public PsiType getType() {
        try {
            if (declaration instanceof ResolvedFieldDeclaration || declaration instanceof ResolvedParameterDeclaration) {
                return TypeImpl.of(((com.github.javaparser.resolution.declarations.ResolvedValueDeclaration) declaration)
                    .getType(), resolver);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    public PsiParameter[] getParameters() {
        BinaryElement method = this instanceof ParamList ? owner : this;
        if (!(method.declaration instanceof ResolvedMethodLikeDeclaration)) {
            return new PsiParameter[0];
        }
        ResolvedMethodLikeDeclaration callable = (ResolvedMethodLikeDeclaration) method.declaration;
        List<PsiParameter> result = new ArrayList<>();
        for (int i = 0; i < callable.getNumberOfParams(); i++) {
            result.add(new Param(resolver, callable.getParam(i), this));
        }
        return result.toArray(new PsiParameter[0]);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + (this instanceof Cls ? getQualifiedName() : getName());
    }

    // ---- the kinds' interfaces --------------------------------------------------------------------------

    static final class Cls extends BinaryElement implements PsiClass {
        Cls(Resolver resolver, ResolvedReferenceTypeDeclaration declaration, BinaryElement owner) {
            super(resolver, declaration, owner);
        }
    }

    static final class Method extends BinaryElement implements PsiMethod {
        Method(Resolver resolver, ResolvedDeclaration declaration, BinaryElement owner) {
            super(resolver, declaration, owner);
        }
    }

    static final class Field extends BinaryElement implements PsiField {
        Field(Resolver resolver, ResolvedDeclaration declaration, BinaryElement owner) {
            super(resolver, declaration, owner);
        }
    }

    static final class Param extends BinaryElement implements PsiParameter {
        Param(Resolver resolver, ResolvedDeclaration declaration, BinaryElement owner) {
            super(resolver, declaration, owner);
        }
    }

    static final class ParamList extends BinaryElement implements PsiParameterList {
        ParamList(Resolver resolver, ResolvedDeclaration declaration, BinaryElement owner) {
            super(resolver, declaration, owner);
        }
    }

    static final class ModList extends BinaryElement implements PsiModifierList {
        ModList(Resolver resolver, ResolvedDeclaration declaration, BinaryElement owner) {
            super(resolver, declaration, owner);
        }
    }
}
