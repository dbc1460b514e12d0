// Stand-in for IntelliJ's PsiModifier: modifier names for hasModifierProperty.
package com.intellij.psi;

/**
 * Fewer names than IntelliJ's list: there is no transient, volatile or strictfp.
 */
public interface PsiModifier {
    String PUBLIC = "public";
    String PROTECTED = "protected";
    String PRIVATE = "private";
    String PACKAGE_LOCAL = "packageLocal";
    String STATIC = "static";
    String ABSTRACT = "abstract";
    String FINAL = "final";
    String DEFAULT = "default";
    String SYNCHRONIZED = "synchronized";
    String NATIVE = "native";
}
