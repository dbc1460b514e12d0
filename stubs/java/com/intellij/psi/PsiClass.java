// Stand-in for IntelliJ's PsiClass: a class, interface, enum, record or annotation type, from source or a library.
package com.intellij.psi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The default methods work from getSupers alone, so getSuperClass gives null for an interface
 * whose supers are all interfaces, where IntelliJ returns java.lang.Object for interfaces.
 */
public interface PsiClass extends PsiMember {
    PsiClass[] EMPTY_ARRAY = new PsiClass[0];

    String getQualifiedName();

    boolean isInterface();

    boolean isEnum();

    boolean isAnnotationType();

    /** Own methods and constructors, in source order. */
    PsiMethod[] getMethods();

    PsiMethod[] getConstructors();

    PsiField[] getFields();

    PsiClass[] getInnerClasses();

    PsiClass[] getSupers();

    default PsiClass getSuperClass() {
        for (PsiClass superClass : getSupers()) {
            if (!superClass.isInterface()) {
                return superClass;
            }
        }
        return null;
    }

    default PsiClass[] getInterfaces() {
        return Arrays.stream(getSupers()).filter(PsiClass::isInterface).toArray(PsiClass[]::new);
    }

    /** Own and inherited methods of the name, as IntelliJ's findMethodsByName. */
    default PsiMethod[] findMethodsByName(String name, boolean checkBases) {
        List<PsiMethod> result = new ArrayList<>();
        Map<PsiClass, Boolean> seen = new IdentityHashMap<>();
        List<PsiClass> queue = new ArrayList<>(List.of(this));
        while (!queue.isEmpty()) {
            PsiClass next = queue.remove(0);
            if (seen.put(next, true) != null) {
                continue;
            }
            for (PsiMethod method : next.getMethods()) {
                if (name.equals(method.getName())) {
                    result.add(method);
                }
            }
            if (checkBases) {
                queue.addAll(List.of(next.getSupers()));
            }
        }
        return result.toArray(PsiMethod.EMPTY_ARRAY);
    }

    default PsiField findFieldByName(String name, boolean checkBases) {
        for (PsiField field : getFields()) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        if (checkBases) {
            for (PsiClass superClass : getSupers()) {
                PsiField field = superClass.findFieldByName(name, true);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }
}
