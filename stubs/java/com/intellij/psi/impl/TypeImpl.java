// Stand-in for IntelliJ's PsiType implementations (PsiClassReferenceType, PsiPrimitiveType, PsiArrayType, ...):
// a type written in source (a JavaParser Type) or read from a library (a resolved type).
package com.intellij.psi.impl;

import com.github.javaparser.ast.type.ArrayType;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.WildcardType;
import com.github.javaparser.resolution.types.ResolvedType;
import com.github.javaparser.resolution.types.ResolvedWildcard;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiType;

import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Builds the stub's PsiType values, which hold only presentable text and lazily computed canonical
 * text, so arrays and primitives made here are never PsiArrayType or PsiPrimitiveType instances as
 * in IntelliJ, and give no component type.
 */
public final class TypeImpl extends PsiType {
    private final String presentable;

    private final Supplier<String> canonical;

    private String canonicalText;

    private TypeImpl(String presentable, Supplier<String> canonical) {
        this.presentable = presentable;
        this.canonical = canonical;
    }

    static PsiType of(Type type, boolean varArgs, Resolver resolver) {
        String suffix = varArgs ? "..." : "";
        Supplier<String> canonical = () -> resolver.canonicalText(type) + suffix;
        if (type instanceof ClassOrInterfaceType && !varArgs) {
            return new ClassType(present(type), canonical, () -> resolver.resolveType(type), type.asClassOrInterfaceType()
                .getNameAsString());
        }
        return new TypeImpl(present(type) + suffix, canonical);
    }

    static PsiType of(ResolvedType type, Resolver resolver) {
        if (type.isReferenceType()) {
            return new ClassType(present(type), type::describe,
                () -> resolver.toPsiClass(type.asReferenceType().getTypeDeclaration().orElse(null)), present(type));
        }
        if (type.isTypeVariable()) {
            // A type variable resolves to null here, whereas in IntelliJ a class type naming a
            // type parameter resolves to its PsiTypeParameter.
            return new ClassType(type.describe(), type::describe, () -> null, type.describe());
        }
        return new TypeImpl(present(type), type::describe);
    }

    private static String present(Type type) {
        if (type instanceof ClassOrInterfaceType) {
            ClassOrInterfaceType classType = (ClassOrInterfaceType) type;
            return classType.getNameAsString() + classType.getTypeArguments()
                .map(args -> args.stream().map(TypeImpl::present).collect(Collectors.joining(", ", "<", ">")))
                .orElse("");
        } else if (type instanceof ArrayType) {
            return present(((ArrayType) type).getComponentType()) + "[]";
        } else if (type instanceof WildcardType) {
            WildcardType wildcard = (WildcardType) type;
            return "?" + wildcard.getExtendedType().map(t -> " extends " + present(t)).orElse("")
                + wildcard.getSuperType().map(t -> " super " + present(t)).orElse("");
        }
        return type.asString();
    }

    private static String present(ResolvedType type) {
        if (type.isArray()) {
            return present(type.asArrayType().getComponentType()) + "[]";
        } else if (type.isReferenceType()) {
            String name = type.asReferenceType().getQualifiedName();
            String simple = type.asReferenceType().getTypeDeclaration().map(d -> d.getName())
                .orElse(name.substring(name.lastIndexOf('.') + 1));
            var parameters = type.asReferenceType().typeParametersValues();
            return simple + (parameters.isEmpty() ? ""
                : parameters.stream().map(TypeImpl::present).collect(Collectors.joining(", ", "<", ">")));
        } else if (type.isWildcard()) {
            ResolvedWildcard wildcard = type.asWildcard();
            return "?" + (wildcard.isExtends() ? " extends " + present(wildcard.getBoundedType())
                : wildcard.isSuper() ? " super " + present(wildcard.getBoundedType()) : "");
        }
        return type.describe();
    }

    @Override
    public String getPresentableText() {
        return presentable;
    }

    @Override
    public synchronized String getCanonicalText() {
        if (canonicalText == null) {
            canonicalText = canonical.get();
        }
        return canonicalText;
    }

    /** A class or type-variable type. */
    static final class ClassType extends PsiClassType {
        private final String presentable;

        private final Supplier<String> canonical;

        private final Supplier<PsiClass> target;

        private final String className;

        private String canonicalText;

        ClassType(String presentable, Supplier<String> canonical, Supplier<PsiClass> target, String className) {
            this.presentable = presentable;
            this.canonical = canonical;
            this.target = target;
            this.className = className.replaceAll("<.*", "");
        }

        @Override
        public PsiClass resolve() {
            return target.get();
        }

        @Override
        public String getClassName() {
            return className;
        }

        @Override
        public String getPresentableText() {
            return presentable;
        }

        @Override
        public synchronized String getCanonicalText() {
            if (canonicalText == null) {
                canonicalText = canonical.get();
            }
            return canonicalText;
        }
    }
}
