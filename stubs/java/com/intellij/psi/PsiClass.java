// Stand-in for IntelliJ's PsiClass: a class, interface, enum, record or annotation type, from source or a library.
package com.intellij.psi;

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

    PsiClass getSuperClass();

    PsiClass[] getInterfaces();

    PsiClass[] getSupers();

    PsiMethod[] findMethodsByName(String name, boolean checkBases);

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
