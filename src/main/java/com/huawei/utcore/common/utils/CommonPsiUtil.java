package com.huawei.utcore.common.utils;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

/**
 * Line numbers of PSI elements, from the text of their file, so they work for in-memory files too.
 */
public class CommonPsiUtil {
    /**
     * 1-based line of the element's first character.
     *
     * @param element element
     * @return line number, 0 when unknown
     */
    public static int getStartLineNum(PsiElement element) {
        return ReadAction.compute(() -> {
            TextRange range = element.getTextRange();
            return range == null ? 0 : lineOf(element, range.getStartOffset());
        });
    }

    /**
     * 1-based line of the element's last character.
     *
     * @param element element
     * @return line number, 0 when unknown
     */
    public static int getEndLineNum(PsiElement element) {
        return ReadAction.compute(() -> {
            TextRange range = element.getTextRange();
            if (range == null) {
                return 0;
            }
            return lineOf(element, Math.max(range.getStartOffset(), range.getEndOffset() - 1));
        });
    }

    private static int lineOf(PsiElement element, int offset) {
        PsiFile file = element.getContainingFile();
        String text = file == null ? null : file.getText();
        if (text == null) {
            return 0;
        }
        int end = Math.min(offset, text.length());
        int line = 1;
        for (int i = 0; i < end; i++) {
            char c = text.charAt(i);
            if (c == '\n' || (c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n'))) {
                line++;
            }
        }
        return line;
    }
}
