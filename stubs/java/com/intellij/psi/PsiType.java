// Stand-in for IntelliJ's PsiType: a type as written in source or read from a library.
package com.intellij.psi;

public abstract class PsiType {
    /** Short names with generics, e.g. "List<String>". */
    public abstract String getPresentableText();

    /** Fully qualified, e.g. "java.util.List<java.lang.String>". */
    public abstract String getCanonicalText();

    public boolean equalsToText(String text) {
        return text.equals(getCanonicalText()) || text.equals(getPresentableText());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PsiType && getCanonicalText().equals(((PsiType) o).getCanonicalText());
    }

    @Override
    public int hashCode() {
        return getCanonicalText().hashCode();
    }

    @Override
    public String toString() {
        return "PsiType:" + getPresentableText();
    }
}
