/*
 * Builds a shortened copy of the source method's file. It parses the file text with JavaParser and
 * records character ranges to cut: every comment, and the body of every method other than the
 * source method. It drops ranges that lie inside another, applies the rest from the end of the
 * text backwards, and then tidies the whitespace. If parsing fails, the unmodified text is stored
 * instead.
 */
package com.huawei.utcore.java.preprocess;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.Position;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.Comment;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * 简化的源文件代码（simple_source_code）：去掉注释，除源方法外其他方法的方法体替换为空方法体 {}，
 * 合并多余空行；保留package、import、类结构、字段、构造函数和源方法的完整代码。结果仍可解析为Java文件。
 */
public class SimpleSourceCodeProcessor extends PreProcessor {
    public SimpleSourceCodeProcessor(ContextInfo contextInfo, PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(contextInfo, psiMethod, testFramework, mockFramework);
    }

    @Override
    protected void parse() {
        PsiFile file = psiMethod.getContainingFile();
        String text = file == null ? null : file.getText();
        if (text == null) {
            return;
        }
        // BLEEDING_EDGE accepts the newest syntax JavaParser supports, so recent language features
        // do not push a valid file into the raw-text fallback.
        ParseResult<CompilationUnit> result = new JavaParser(new ParserConfiguration()
            .setLanguageLevel(ParserConfiguration.LanguageLevel.BLEEDING_EDGE)).parse(text);
        if (!result.isSuccessful() || result.getResult().isEmpty()) {
            contextInfo.setSimpleSourceCode(text);
            return;
        }
        CompilationUnit unit = result.getResult().get();
        List<Integer> lineStarts = new ArrayList<>();
        lineStarts.add(0);
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lineStarts.add(i + 1);
            }
        }
        int methodLine = lineOf(text, psiMethod.getTextRange() == null ? 0 : psiMethod.getTextRange().getStartOffset());
        int methodEndLine = lineOf(text, psiMethod.getTextRange() == null ? 0 : psiMethod.getTextRange().getEndOffset());
        List<int[]> cuts = new ArrayList<>();
        List<String> replacements = new ArrayList<>();
        for (Comment comment : unit.getAllContainedComments()) {
            addCut(comment, lineStarts, cuts, replacements, "");
        }
        for (MethodDeclaration method : unit.findAll(MethodDeclaration.class)) {
            int begin = method.getBegin().map(position -> position.line).orElse(0);
            // Matching on both name and start line means overloads with the same name elsewhere in
            // the file still have their bodies removed.
            boolean isSource = method.getNameAsString().equals(psiMethod.getName()) && begin >= methodLine
                && begin <= methodEndLine;
            // Abstract and interface methods have no body, so they are left unchanged.
            if (!isSource && method.getBody().isPresent()) {
                addCut(method.getBody().get(), lineStarts, cuts, replacements, "{}");
            }
        }
        StringBuilder builder = new StringBuilder(text);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < cuts.size(); i++) {
            int[] cut = cuts.get(i);
            // 方法体内的注释随方法体一起被替换，只保留最外层的替换
            boolean contained = false;
            // A range is skipped if another one encloses it and is longer, or has the same extent
            // but was recorded earlier, so exactly one of two identical ranges survives. For
            // example, a comment at 40..60 inside a body cut at 30..90 is dropped.
            for (int j = 0; j < cuts.size() && !contained; j++) {
                int[] other = cuts.get(j);
                contained = j != i && other[0] <= cut[0] && cut[1] <= other[1]
                    && (other[1] - other[0] > cut[1] - cut[0] || j < i);
            }
            if (!contained) {
                order.add(i);
            }
        }
        // Replacing from the highest start offset downward keeps the offsets of the ranges not yet
        // applied valid, since each replacement only shifts the text after it.
        order.sort((a, b) -> Integer.compare(cuts.get(b)[0], cuts.get(a)[0]));
        for (int index : order) {
            int[] cut = cuts.get(index);
            builder.replace(cut[0], cut[1], replacements.get(index));
        }
        // Trailing spaces and tabs are stripped from each line. Then any run of three or more line
        // breaks becomes a single blank line, closing the gaps left by removed comments.
        String simple = builder.toString().replaceAll("(?m)[ \\t]+$", "").replaceAll("(\\r?\\n){3,}", "\n\n");
        contextInfo.setSimpleSourceCode(simple.trim() + "\n");
    }

    private static void addCut(Node node, List<Integer> lineStarts, List<int[]> cuts, List<String> replacements,
        String replacement) {
        if (node.getBegin().isEmpty() || node.getEnd().isEmpty()) {
            return;
        }
        // JavaParser end positions are inclusive, so adding 1 gives the exclusive end that
        // StringBuilder.replace expects.
        cuts.add(new int[] {offset(lineStarts, node.getBegin().get()), offset(lineStarts, node.getEnd().get()) + 1});
        replacements.add(replacement);
    }

    private static int offset(List<Integer> lineStarts, Position position) {
        // JavaParser lines and columns are 1-based, so both are shifted down by one.
        return lineStarts.get(position.line - 1) + position.column - 1;
    }

    private static int lineOf(String text, int offset) {
        int line = 1;
        for (int i = 0; i < Math.min(offset, text.length()); i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }
}
