/*
 * Base class for text-rewriting passes over generated test source. process(String) parses the text
 * with JavaParser at the newest language level. If the parse fails, the text is returned
 * unchanged; otherwise the text and its tree go to process(code, unit), which subclasses override
 * and which by default changes nothing. The static helpers turn JavaParser's 1-based line/column
 * positions into string offsets through lineStarts, collect Edit replacements, and apply them back
 * to front. Text-level work such as adding imports or changing access modifiers runs on a copy in
 * which comments and literals are blanked, so that matches never land inside them.
 */
package com.huawei.utcore.java.postprocess;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.Position;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 测试代码后处理器基类：每个子类对测试文件文本做一种修正，返回修正后的文本
 */
public abstract class PostProcessor {
    /**
     * Multiline mode anchors ^ at each line. Group 1 is present only for static imports, and group
     * 2 is the imported name, possibly ending in ".*". The match also takes trailing blanks and
     * one line break, so matcher.end() is the start of the following line.
     */
    private static final Pattern IMPORT_LINE = Pattern.compile(
        "(?m)^[ \\t]*import\\s+(static\\s+)?([\\w.]+(?:\\.\\*)?)\\s*;[ \\t]*(\\r?\\n)?");

    private static final Set<String> TEST_ANNOTATIONS = Set.of("Test", "ParameterizedTest", "RepeatedTest",
        "TestFactory", "TestTemplate");

    /**
     * Used only when the file has no import, as the anchor after which the first import goes; the
     * lazy match stops at the first semicolon.
     */
    private static final Pattern PACKAGE_LINE = Pattern.compile("(?m)^[ \\t]*package\\s+[\\w.\\s]+?;");

    /**
     * 子类构造函数的参数类型，顺序与PostProcessUtil传入的参数一致
     */
    public static final Class<?>[] CONSTRUCTOR_CLASSES = {PsiMethod.class, TestFrameworkEnum.class,
        MockFrameworkEnum.class};

    /**
     * May be null; each subclass that reads it checks for null first and reads it inside
     * ReadAction.
     */
    protected final PsiMethod psiMethod;

    protected final TestFrameworkEnum testFramework;

    protected final MockFrameworkEnum mockFramework;

    protected PostProcessor(PsiMethod psiMethod, TestFrameworkEnum testFramework, MockFrameworkEnum mockFramework) {
        this.psiMethod = psiMethod;
        this.testFramework = testFramework;
        this.mockFramework = mockFramework;
    }

    /**
     * 处理测试代码
     *
     * @param code 测试文件文本
     * @return 处理后的文本；无需处理时原样返回
     */
    public String process(String code) {
        Optional<CompilationUnit> unit = parse(code);
        return unit.isEmpty() ? code : process(code, unit.get());
    }

    /**
     * 处理能解析的测试代码，语法错误时不调用
     *
     * @param code 测试文件文本
     * @param unit 语法树
     * @return 处理后的文本；无需处理时原样返回
     */
    protected String process(String code, CompilationUnit unit) {
        return code;
    }

    /**
     * 解析测试代码，语法错误时返回empty（此时处理器不修改文本）
     *
     * @param code 代码
     * @return 语法树
     */
    protected static Optional<CompilationUnit> parse(String code) {
        ParserConfiguration configuration = new ParserConfiguration()
            .setLanguageLevel(ParserConfiguration.LanguageLevel.BLEEDING_EDGE);
        ParseResult<CompilationUnit> result = new JavaParser(configuration).parse(code);
        if (!result.isSuccessful()) {
            return Optional.empty();
        }
        return result.getResult();
    }

    /**
     * 各行起始偏移
     *
     * @param code 代码
     * @return 第i个元素为第i+1行的起始偏移
     */
    protected static List<Integer> lineStarts(String code) {
        List<Integer> starts = new ArrayList<>();
        starts.add(0);
        for (int i = 0; i < code.length(); i++) {
            if (code.charAt(i) == '\n') {
                starts.add(i + 1);
            }
        }
        return starts;
    }

    /**
     * JavaParser位置（1开始的行列）转为文本偏移
     *
     * @param lineStarts 各行起始偏移
     * @param position 位置
     * @return 偏移
     */
    protected static int offset(List<Integer> lineStarts, Position position) {
        return lineStarts.get(position.line - 1) + position.column - 1;
    }

    /**
     * 节点起始偏移
     *
     * @param lineStarts 各行起始偏移
     * @param node 节点
     * @return 偏移，无位置时为-1
     */
    protected static int beginOffset(List<Integer> lineStarts, Node node) {
        // Yields -1 when the node carries no position; every caller checks for start >= 0 before
        // building an Edit.
        return node.getBegin().map(position -> offset(lineStarts, position)).orElse(-1);
    }

    /**
     * 一处文本替换
     */
    protected static class Edit {
        /**
         * Start is inclusive and end is exclusive; start == end means a pure insertion.
         */
        private final int start;

        private final int end;

        private final String text;

        protected Edit(int start, int end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    /**
     * 应用文本替换，按偏移从后往前进行，互不影响
     *
     * @param code 原文
     * @param edits 替换
     * @return 新文本
     */
    protected static String applyEdits(String code, List<Edit> edits) {
        List<Edit> sorted = new ArrayList<>(edits);
        // Sorting by descending start applies later replacements first, so a change in length
        // never shifts the offsets of edits still waiting to be applied. This relies on the edits
        // not overlapping.
        sorted.sort((a, b) -> Integer.compare(b.start, a.start));
        StringBuilder builder = new StringBuilder(code);
        for (Edit edit : sorted) {
            builder.replace(edit.start, edit.end, edit.text);
        }
        return builder.toString();
    }

    /**
     * 行首缩进
     *
     * @param code 代码
     * @param offset 行内任一偏移
     * @return 该行开头的空白
     */
    protected static String indentAt(String code, int offset) {
        // Searching from offset - 1 finds the newline that ends the previous line, even when the
        // offset is itself a line start. A result of -1 + 1 gives line start 0. Example: "ab\n
        // x" at offset 7 gives lineStart 3 and indent "    ".
        int lineStart = code.lastIndexOf('\n', Math.max(0, offset - 1)) + 1;
        int end = lineStart;
        while (end < code.length() && (code.charAt(end) == ' ' || code.charAt(end) == '\t')) {
            end++;
        }
        return code.substring(lineStart, end);
    }

    /**
     * 代码使用的换行符
     *
     * @param code 代码
     * @return 换行符
     */
    protected static String lineBreak(String code) {
        // A single CRLF anywhere makes the whole file count as CRLF.
        return code.contains("\r\n") ? "\r\n" : "\n";
    }

    /**
     * 把注释和字符串/字符字面量的内容换成空格，长度与偏移不变，便于在代码上做文本匹配
     *
     * @param code 代码
     * @return 只剩代码的文本
     */
    protected static String blankCommentsAndLiterals(String code) {
        // Works on a char array of the same length, so offsets and line numbers in the result
        // match the input, which ReformatProcessor relies on when splitting both texts by line.
        char[] chars = code.toCharArray();
        int i = 0;
        while (i < chars.length) {
            char c = chars[i];
            // A line comment is blanked up to but not including its '\n'.
            if (c == '/' && i + 1 < chars.length && chars[i + 1] == '/') {
                while (i < chars.length && chars[i] != '\n') {
                    chars[i++] = ' ';
                }
            } else if (c == '/' && i + 1 < chars.length && chars[i + 1] == '*') {
                int end = code.indexOf("*/", i + 2);
                // An unterminated block comment blanks to the end of the text.
                end = end < 0 ? chars.length : end + 2;
                blank(chars, i, end);
                i = end;
            } else if (c == '"' && code.startsWith("\"\"\"", i)) {
                int end = code.indexOf("\"\"\"", i + 3);
                end = end < 0 ? chars.length : end + 3;
                // Keeps the first and last quote character and blanks everything between,
                // including the inner delimiter quotes.
                blank(chars, i + 1, end - 1);
                i = end;
            } else if (c == '"' || c == '\'') {
                int j = i + 1;
                // Stops at the matching quote or at a line end; a backslash skips the next
                // character, so an escaped quote does not end the literal.
                while (j < chars.length && chars[j] != c && chars[j] != '\n') {
                    j += chars[j] == '\\' ? 2 : 1;
                }
                // j += 2 on a trailing backslash can pass the length by one, so it is clamped; the
                // quotes themselves are kept, and i moves past the closing one.
                j = Math.min(j, chars.length);
                blank(chars, i + 1, j);
                i = j + 1;
            } else {
                i++;
            }
        }
        return new String(chars);
    }

    /**
     * 补一条import（已有同名或通配导入时不补），放在最后一条import之后
     *
     * @param code 代码
     * @param qualifiedName 全限定名，静态导入为类名加方法名
     * @param isStatic 是否静态导入
     * @return 新文本
     */
    protected static String addImport(String code, String qualifiedName, boolean isStatic) {
        // qualifiedName must contain a dot; the owner is the class part for a static import, or
        // the package part for a type.
        String owner = qualifiedName.substring(0, qualifiedName.lastIndexOf('.'));
        String simpleName = qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
        String blanked = blankCommentsAndLiterals(code);
        Matcher matcher = IMPORT_LINE.matcher(blanked);
        int insertAt = -1;
        while (matcher.find()) {
            // Matching runs on the blanked copy so that commented-out imports are ignored; the
            // name is read from the original text at the same offsets.
            String imported = code.substring(matcher.start(2), matcher.end(2));
            boolean staticImport = matcher.group(1) != null;
            // Nothing is added when an import of the same kind has the exact name, the owner's
            // wildcard, or the same simple name (which would clash). Example: adding
            // java.util.Arrays when "import java.util.*;" or "import foo.Arrays;" exists returns
            // the code unchanged.
            if (staticImport == isStatic && (imported.equals(qualifiedName) || imported.equals(owner + ".*")
                || imported.endsWith("." + simpleName))) {
                return code;
            }
            insertAt = matcher.end();
        }
        String lineBreak = lineBreak(code);
        String line = "import " + (isStatic ? "static " : "") + qualifiedName + ";";
        if (insertAt >= 0) {
            // This is false only when the last import ends the file without a line break, in which
            // case one is added before the new line.
            boolean endsWithBreak = insertAt > 0 && code.charAt(insertAt - 1) == '\n';
            return code.substring(0, insertAt) + (endsWithBreak ? "" : lineBreak) + line + lineBreak
                + code.substring(insertAt);
        }
        Matcher packageMatcher = PACKAGE_LINE.matcher(blanked);
        if (packageMatcher.find()) {
            // Example: "package a;\n\nclass X{}" becomes "package a;\n\nimport b.C;\n\nclass X{}";
            // the original text after the semicolon follows the new import.
            return code.substring(0, packageMatcher.end()) + lineBreak + lineBreak + line
                + code.substring(packageMatcher.end());
        }
        return line + lineBreak + lineBreak + code;
    }

    /**
     * 是否测试方法：带JUnit4/5的@Test、@ParameterizedTest、@RepeatedTest、@TestFactory或@TestTemplate
     *
     * @param method 方法
     * @return 是否测试方法
     */
    protected static boolean isTestMethod(MethodDeclaration method) {
        return method.getAnnotations().stream()
            .map(annotation -> annotation.getName().getIdentifier())
            .anyMatch(TEST_ANNOTATIONS::contains);
    }

    /**
     * 把声明改为public：已有private/protected时替换，没有访问修饰符时插入
     *
     * @param code 代码
     * @param lineStarts 各行起始偏移
     * @param modifiers 声明的修饰符
     * @param keywordOffset 没有修饰符时插入的位置（类型或class关键字处）
     * @param edits 收集替换
     */
    protected static void makePublic(String code, List<Integer> lineStarts, NodeList<Modifier> modifiers,
        int keywordOffset, List<Edit> edits) {
        // The first access keyword found decides: public leaves the declaration alone, and private
        // or protected is overwritten in place, keeping keywords such as static that come before
        // or after it.
        for (Modifier modifier : modifiers) {
            Modifier.Keyword keyword = modifier.getKeyword();
            if (keyword == Modifier.Keyword.PUBLIC) {
                return;
            }
            if (keyword == Modifier.Keyword.PRIVATE || keyword == Modifier.Keyword.PROTECTED) {
                int start = beginOffset(lineStarts, modifier);
                if (start >= 0) {
                    edits.add(new Edit(start, start + keyword.asString().length(), "public"));
                }
                return;
            }
        }
        // With no access keyword, "public " goes before the first existing modifier ("static void"
        // becomes "public static void"), or at keywordOffset when there are none. The bounds check
        // drops -1 offsets and keeps the insertion inside the text.
        int insertAt = modifiers.isEmpty() ? keywordOffset : beginOffset(lineStarts, modifiers.get(0));
        if (insertAt >= 0 && insertAt <= code.length()) {
            edits.add(new Edit(insertAt, insertAt, "public "));
        }
    }

    /**
     * Line breaks survive so that the blanked text keeps the same line structure as the original.
     */
    private static void blank(char[] chars, int start, int end) {
        for (int k = start; k < end && k < chars.length; k++) {
            if (chars[k] != '\n' && chars[k] != '\r') {
                chars[k] = ' ';
            }
        }
    }
}
