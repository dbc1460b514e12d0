/*
 * Enumerates the branches of the source method and appends them to ContextInfo's branch list. Only
 * the method's own text is parsed by JavaParser, so positions are relative to the method;
 * lineOffset, computed once from the PSI offset, shifts them back to file lines. visit walks the
 * tree recursively, carrying the chain of conditions that leads to each node. add records a
 * BranchInfo and returns the extended chain for the nodes nested below it. The collected list is
 * appended after any entries ContextInfo already holds.
 */
package com.huawei.utcore.java.preprocess;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.expr.ConditionalExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.DoStmt;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.SwitchEntry;
import com.github.javaparser.ast.stmt.SwitchStmt;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.stmt.WhileStmt;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.BranchInfo;
import com.huawei.utcore.java.bean.ContextInfo;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 源方法的分支（branch_infos）：if/else、switch的case/default、三元表达式、循环进入与跳过、catch，
 * 每个分支一项，行号为分支条件所在行（文件中从1开始），条件链为从方法入口到该分支的各个条件，
 * 每行一个，走否定/else路径的条件写作 "! (cond)"
 */
public class SourceMethodBranchProcessor extends PreProcessor {
    /**
     * Filled by add during the walk and copied into ContextInfo only after the walk finishes.
     */
    private final List<BranchInfo> branches = new ArrayList<>();

    private int lineOffset;

    public SourceMethodBranchProcessor(ContextInfo contextInfo, PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(contextInfo, psiMethod, testFramework, mockFramework);
    }

    @Override
    protected void parse() {
        String text = psiMethod.getText();
        // A method without a body, such as an abstract or interface method, yields no branches.
        if (text == null || psiMethod.getBody() == null) {
            return;
        }
        lineOffset = startLine() - 1;
        ParseResult<BodyDeclaration<?>> result = new JavaParser(new ParserConfiguration()
            .setLanguageLevel(ParserConfiguration.LanguageLevel.BLEEDING_EDGE)).parseBodyDeclaration(text);
        // If JavaParser cannot parse the method text, nothing is added and no error is raised.
        if (!result.isSuccessful() || result.getResult().isEmpty()) {
            return;
        }
        BodyDeclaration<?> declaration = result.getResult().get();
        // Only the declaration's children are visited, each with a fresh empty chain, so top-level
        // branches have a chain of one condition.
        for (Node child : declaration.getChildNodes()) {
            visit(child, new ArrayList<>());
        }
        contextInfo.getBranchInfos().addAll(branches);
    }

    /**
     * 源方法第一行在文件中的行号（从1开始）
     */
    private int startLine() {
        PsiFile file = psiMethod.getContainingFile();
        String fileText = file == null ? null : file.getText();
        if (fileText == null || psiMethod.getTextRange() == null) {
            return 1;
        }
        int offset = Math.min(psiMethod.getTextRange().getStartOffset(), fileText.length());
        int line = 1;
        for (int i = 0; i < offset; i++) {
            if (fileText.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    private void visit(Node node, List<String> chain) {
        if (node instanceof IfStmt) {
            IfStmt ifStmt = (IfStmt) node;
            // The condition is visited with the outer chain first, so a ternary inside the
            // condition records branches that do not depend on this if's outcome.
            String condition = text(ifStmt.getCondition());
            visit(ifStmt.getCondition(), chain);
            List<String> thenChain = add(ifStmt, chain, condition);
            visit(ifStmt.getThenStmt(), thenChain);
            // The else path is recorded even when there is no else, so every if yields two
            // entries, such as "x > 0" and "! (x > 0)".
            List<String> elseChain = add(ifStmt, chain, negate(condition));
            ifStmt.getElseStmt().ifPresent(elseStmt -> visit(elseStmt, elseChain));
            return;
        }
        if (node instanceof ConditionalExpr) {
            ConditionalExpr conditional = (ConditionalExpr) node;
            String condition = text(conditional.getCondition());
            visit(conditional.getCondition(), chain);
            visit(conditional.getThenExpr(), add(conditional, chain, condition));
            visit(conditional.getElseExpr(), add(conditional, chain, negate(condition)));
            return;
        }
        if (node instanceof SwitchStmt) {
            SwitchStmt switchStmt = (SwitchStmt) node;
            String selector = text(switchStmt.getSelector());
            // All labels are gathered first so that default can be written as their negation. With
            // case 1 and case 2 on k, default gets "! (k == 1 || k == 2)"; a switch whose only
            // entry is default gets the literal "default".
            List<String> labels = new ArrayList<>();
            switchStmt.getEntries().forEach(entry -> entry.getLabels()
                .forEach(label -> labels.add(selector + " == " + text(label))));
            for (SwitchEntry entry : switchStmt.getEntries()) {
                // An entry with several labels joins them with ||, for example "k == 1 || k == 2".
                String condition = entry.getLabels().isEmpty()
                    ? (labels.isEmpty() ? "default" : negate(String.join(" || ", labels)))
                    : entry.getLabels().stream().map(label -> selector + " == " + text(label))
                        .collect(Collectors.joining(" || "));
                List<String> entryChain = add(entry, chain, condition);
                entry.getStatements().forEach(statement -> visit(statement, entryChain));
            }
            return;
        }
        if (node instanceof WhileStmt || node instanceof ForStmt || node instanceof ForEachStmt) {
            // A while loop uses its condition, a for loop its compare part, and a for-each "items
            // has elements"-style text.
            String condition = loopCondition(node);
            Node body = node instanceof WhileStmt ? ((WhileStmt) node).getBody()
                : node instanceof ForStmt ? ((ForStmt) node).getBody() : ((ForEachStmt) node).getBody();
            visit(body, add(node, chain, condition));
            // The skip branch is recorded on the loop's line with the negated condition, but its
            // chain is not walked further.
            add(node, chain, negate(condition));
            return;
        }
        if (node instanceof DoStmt) {
            // A do body runs at least once, so it adds no branch and continues the outer chain;
            // its while condition is not visited.
            visit(((DoStmt) node).getBody(), chain);
            return;
        }
        if (node instanceof TryStmt) {
            TryStmt tryStmt = (TryStmt) node;
            visit(tryStmt.getTryBlock(), chain);
            for (CatchClause catchClause : tryStmt.getCatchClauses()) {
                // Each catch is reached under "Type thrown in try", for example "IOException
                // thrown in try"; the try block and finally block keep the outer chain.
                String condition = text(catchClause.getParameter().getType()) + " thrown in try";
                visit(catchClause.getBody(), add(catchClause, chain, condition));
            }
            tryStmt.getFinallyBlock().ifPresent(block -> visit(block, chain));
            return;
        }
        // Any other node, including blocks and lambdas, is walked child by child with the same
        // chain, so branches nested inside them still appear.
        for (Node child : node.getChildNodes()) {
            visit(child, chain);
        }
    }

    private static String loopCondition(Node node) {
        if (node instanceof WhileStmt) {
            return text(((WhileStmt) node).getCondition());
        }
        if (node instanceof ForStmt) {
            // A for loop with no compare part, such as for (;;), is treated as the condition
            // "true".
            return ((ForStmt) node).getCompare().map(SourceMethodBranchProcessor::text).orElse("true");
        }
        ForEachStmt forEach = (ForEachStmt) node;
        return text(forEach.getIterable()) + " has elements";
    }

    /**
     * 记录一个分支，返回到达它的条件链
     */
    private List<String> add(Node node, List<String> chain, String condition) {
        List<String> newChain = new ArrayList<>(chain);
        newChain.add(condition);
        int line = node.getBegin().map(position -> position.line).orElse(1) + lineOffset;
        // Conditions are joined with newlines, so a branch on if (a) inside the else of if (b)
        // reads "! (b)\na".
        branches.add(new BranchInfo(line, String.join("\n", newChain)));
        return newChain;
    }

    private static String negate(String condition) {
        return "! (" + condition + ")";
    }

    private static String text(Node node) {
        // Expressions are printed with toString, and other nodes such as catch types from their
        // original tokens. Every whitespace run, including newlines, collapses to one space so
        // that a multi-line condition fits on one chain line.
        if (node instanceof Expression || node.getTokenRange().isEmpty()) {
            return node.toString().replaceAll("\\s+", " ");
        }
        return node.getTokenRange().get().toString().replaceAll("\\s+", " ");
    }
}
