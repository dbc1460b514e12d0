// Stand-in for IntelliJ's PsiElement: a node of the PSI tree over a file's text (see impl.SourceElement).
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.search.GlobalSearchScope;

/**
 * By default elements have no children or siblings and stay valid, and every edit throws
 * UnsupportedOperationException; IntelliJ's elements have real siblings, turn invalid once
 * deleted, and refuse edits with IncorrectOperationException.
 */
public interface PsiElement {
    PsiElement[] EMPTY_ARRAY = new PsiElement[0];

    Project getProject();

    String getText();

    TextRange getTextRange();

    default int getTextOffset() {
        TextRange range = getTextRange();
        return range == null ? -1 : range.getStartOffset();
    }

    default int getTextLength() {
        String text = getText();
        return text == null ? 0 : text.length();
    }

    PsiFile getContainingFile();

    PsiElement getParent();

    default PsiElement[] getChildren() {
        return EMPTY_ARRAY;
    }

    default PsiElement getFirstChild() {
        PsiElement[] children = getChildren();
        return children.length == 0 ? null : children[0];
    }

    default PsiElement getLastChild() {
        PsiElement[] children = getChildren();
        return children.length == 0 ? null : children[children.length - 1];
    }

    default PsiElement getNextSibling() {
        return null;
    }

    default PsiElement getPrevSibling() {
        return null;
    }

    default PsiManager getManager() {
        return PsiManager.getInstance(getProject());
    }

    default PsiElement copy() {
        throw new UnsupportedOperationException("copy: " + this);
    }

    default PsiElement add(PsiElement element) {
        throw new UnsupportedOperationException("add: " + this);
    }

    default PsiElement addBefore(PsiElement element, PsiElement anchor) {
        throw new UnsupportedOperationException("addBefore: " + this);
    }

    default PsiElement addAfter(PsiElement element, PsiElement anchor) {
        throw new UnsupportedOperationException("addAfter: " + this);
    }

    default PsiElement replace(PsiElement newElement) {
        throw new UnsupportedOperationException("replace: " + this);
    }

    default void delete() {
        throw new UnsupportedOperationException("delete: " + this);
    }

    default boolean isValid() {
        return true;
    }

    default boolean isPhysical() {
        PsiFile file = getContainingFile();
        return file != null && file.getVirtualFile() != null;
    }

    default GlobalSearchScope getResolveScope() {
        return GlobalSearchScope.allScope(getProject());
    }
}
