// Stand-in for IntelliJ's PsiTreeUtil: walks over the PSI tree.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * When getParentOfType is given a PsiFile, this stub goes on through the file's parents, while
 * IntelliJ's version returns null at once.
 */
public class PsiTreeUtil {
    private PsiTreeUtil() {
    }

    /** All descendants of the given type, in text order (the element itself excluded). */
    public static <T extends PsiElement> Collection<T> findChildrenOfType(PsiElement element, Class<? extends T> type) {
        List<T> result = new ArrayList<>();
        if (element != null) {
            collect(element, type, result);
        }
        return result;
    }

    private static <T extends PsiElement> void collect(PsiElement element, Class<? extends T> type, List<T> result) {
        for (PsiElement child : element.getChildren()) {
            if (type.isInstance(child)) {
                result.add(type.cast(child));
            }
            collect(child, type, result);
        }
    }

    public static <T extends PsiElement> T findChildOfType(PsiElement element, Class<T> type) {
        Collection<T> found = findChildrenOfType(element, type);
        return found.isEmpty() ? null : found.iterator().next();
    }

    public static <T extends PsiElement> List<T> getChildrenOfTypeAsList(PsiElement element, Class<? extends T> type) {
        List<T> result = new ArrayList<>();
        if (element != null) {
            for (PsiElement child : element.getChildren()) {
                if (type.isInstance(child)) {
                    result.add(type.cast(child));
                }
            }
        }
        return result;
    }

    /** The nearest strict ancestor of the given type, stopping at the file. */
    public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> type) {
        for (PsiElement parent = element == null ? null : element.getParent(); parent != null;
            parent = parent.getParent()) {
            if (type.isInstance(parent)) {
                return type.cast(parent);
            }
            if (parent instanceof PsiFile) {
                return null;
            }
        }
        return null;
    }
}
