/*
 * Re-indents and tidies the final test text line by line, in one pass that also works on code that
 * does not parse. The text is normalized to LF and walked alongside a blanked copy, so brackets
 * inside strings and comments are not counted. A stack of brackets still open from earlier lines
 * sets the indent: four spaces per open '{', plus eight more inside ( or [ or after a line that
 * does not end a statement. The previousBlank and previousCode flags drive the blank-line rules,
 * and the original line-break style is restored at the end.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.intellij.psi.PsiMethod;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 格式化处理（放在最后）：按花括号层级重新缩进（4空格，跨行的语句和括号内续行再缩进8格），
 * 去掉行尾空白，连续空行合并为一行，花括号后/前的空行去掉，文件以一个换行结尾。
 * 含文本块（"""）的代码只做行尾和空行整理，不改缩进。
 */
public class ReformatProcessor extends PostProcessor {
    private static final String INDENT = "    ";

    private static final String CONTINUATION = "        ";

    public ReformatProcessor(PsiMethod psiMethod, TestFrameworkEnum testFramework, MockFrameworkEnum mockFramework) {
        super(psiMethod, testFramework, mockFramework);
    }

    @Override
    public String process(String code) {
        if (code == null || code.isBlank()) {
            return code;
        }
        String lineBreak = lineBreak(code);
        String text = code.replace("\r\n", "\n");
        boolean reindent = !text.contains("\"\"\"");
        String[] lines = text.split("\n", -1);
        // Blanking keeps every newline, so both arrays normally have the same length; the bound
        // check at the read is a fallback.
        String[] codeLines = blankCommentsAndLiterals(text).split("\n", -1);
        Deque<Character> openers = new ArrayDeque<>();
        StringBuilder out = new StringBuilder();
        // Seeded with "{" so the first code line is never treated as a continuation, and blank
        // lines before it are dropped.
        String previousCode = "{";
        boolean previousBlank = false;
        for (int i = 0; i < lines.length; i++) {
            String line = stripTrailing(lines[i]);
            String trimmed = line.trim();
            String codeLine = i < codeLines.length ? codeLines[i].trim() : "";
            if (trimmed.isEmpty()) {
                // 连续空行只留一行，左花括号后的空行去掉
                if (!previousBlank && !previousCode.endsWith("{") && out.length() > 0) {
                    out.append('\n');
                    previousBlank = true;
                }
                continue;
            }
            // A pending blank line is removed again when the next code line opens with a closing
            // brace, so no blank line sits before '}'.
            if (previousBlank && codeLine.startsWith("}")) {
                out.setLength(out.length() - 1);
            }
            previousBlank = false;
            if (!reindent) {
                out.append(line).append('\n');
            } else {
                // Closers at the start of a line are popped from a copy only, so "})" lines up
                // with its opener. Example: stack top-first '{','{' and the line "}" give 4 spaces
                // instead of 8. The real stack is updated afterwards from the whole line.
                int leadingClosers = 0;
                while (leadingClosers < codeLine.length() && "})]".indexOf(codeLine.charAt(leadingClosers)) >= 0) {
                    leadingClosers++;
                }
                Deque<Character> lineStack = new ArrayDeque<>(openers);
                for (int k = 0; k < leadingClosers && !lineStack.isEmpty(); k++) {
                    lineStack.pop();
                }
                StringBuilder indent = new StringBuilder();
                for (char opener : lineStack) {
                    if (opener == '{') {
                        indent.append(INDENT);
                    }
                }
                // True when the nearest unclosed bracket is ( or [, such as the second line of a
                // multi-line argument list.
                boolean insideParens = !lineStack.isEmpty() && lineStack.peek() != '{';
                boolean commentLine = codeLine.isEmpty();
                boolean continuation = !commentLine && leadingClosers == 0 && (insideParens || !endsStatement(
                    previousCode));
                if (continuation) {
                    indent.append(CONTINUATION);
                }
                if (commentLine && trimmed.startsWith("*")) {
                    indent.append(' ');
                }
                out.append(indent).append(trimmed).append('\n');
            }
            // Only counts are kept; a closer pops whatever opener is on top, and a closer with an
            // empty stack is ignored.
            for (char c : codeLine.toCharArray()) {
                if (c == '{' || c == '(' || c == '[') {
                    openers.push(c);
                } else if ((c == '}' || c == ')' || c == ']') && !openers.isEmpty()) {
                    openers.pop();
                }
            }
            if (!codeLine.isEmpty()) {
                previousCode = codeLine;
            }
        }
        // Any number of trailing newlines collapse to exactly one.
        String result = out.toString().replaceAll("\n+$", "") + "\n";
        return "\n".equals(lineBreak) ? result : result.replace("\n", lineBreak);
    }

    private static boolean endsStatement(String codeLine) {
        return codeLine.endsWith(";") || codeLine.endsWith("{") || codeLine.endsWith("}") || codeLine.endsWith(":")
            || codeLine.endsWith("*/") || codeLine.startsWith("@") && !codeLine.endsWith(",")
            || codeLine.startsWith("package ") || codeLine.startsWith("import ");
    }

    private static String stripTrailing(String line) {
        int end = line.length();
        while (end > 0 && Character.isWhitespace(line.charAt(end - 1))) {
            end--;
        }
        // Every tab in the kept text, wherever it is, becomes four spaces.
        return line.substring(0, end).replace("\t", INDENT);
    }
}
