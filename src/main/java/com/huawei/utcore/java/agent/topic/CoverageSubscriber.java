/*
 * Listens on the application message bus for the coverage-finished topic and turns coverage of one
 * source method into a text list of uncovered lines stored on the workflow context. The
 * constructor subscribes at once, and the handler disconnects before doing any work, so later
 * events are not delivered to this instance. A non-empty list triggers an incremental generation
 * request, while an empty one ends the workflow without a report.
 */
package com.huawei.utcore.java.agent.topic;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.util.RequestUtil;
import com.huawei.utcore.java.agent.util.Workflow;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.util.messages.MessageBusConnection;

import java.util.Map;

public class CoverageSubscriber implements CoverageFinishedTopic {

    /**
     * Volatile so the null written after disconnecting is seen by other threads; null means the
     * handler has already run.
     */
    private volatile MessageBusConnection connection;

    public CoverageSubscriber() {
        this.connection = ApplicationManager.getApplication().getMessageBus().connect();
        connection.subscribe(CoverageFinishedTopic.TOPIC, this);
    }

    @Override
    public void onCoverageFinished(WorkFlowContext workFlowContext) {
        LogUtil.info("extract uncovered lines start");
        // Unsubscribing before any work keeps this one-shot listener from reacting to coverage
        // events of later runs.
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        Map<Integer, Boolean> coverage = workFlowContext.getCoverage();
        PsiFile psiFile = workFlowContext.getSourceFile();
        Document document = FileDocumentManager.getInstance().getDocument(psiFile.getVirtualFile());
        // Without a document nothing is stored and neither follow-up request is made, although the
        // subscription is already gone.
        if (document != null) {
            PsiMethod psiMethod = workFlowContext.getSourceMethod();
            TextRange textRange = psiMethod.getTextRange();
            // Document line numbers are zero-based; the method's text range gives the first and
            // last line to consider, both inclusive.
            int startLine = document.getLineNumber(textRange.getStartOffset());
            int endLine = document.getLineNumber(textRange.getEndOffset());
            StringBuilder uncoveredLinesBuilder = new StringBuilder();
            // An empty coverage map is treated as nothing covered, so every line of the method,
            // signature and closing brace included, is listed.
            if (coverage.isEmpty()) {
                for (int i = startLine; i <= endLine; i++) {
                    int startOffset = document.getLineStartOffset(i);
                    int endOffset = document.getLineEndOffset(i);
                    String codeLine = document.getText().substring(startOffset, endOffset);
                    uncoveredLinesBuilder.append("Line ").append(i).append(": \"").append(codeLine).append("\"\n");
                }
            } else {
                coverage.forEach((k, v) -> {
                    if (k - 1 >= startLine && k - 1 <= endLine) {
                        if (!v) {
                            int startOffset = document.getLineStartOffset(k - 1);
                            int endOffset = document.getLineEndOffset(k - 1);
                            String codeLine = document.getText().substring(startOffset, endOffset);
                            uncoveredLinesBuilder.append("Line ").append(k - 1).append(": \"").append(codeLine)
                                    .append("\"\n");
                        }
                    }
                });
            }
            workFlowContext.setUncoveredLines(uncoveredLinesBuilder.toString());
            LogUtil.info("Uncovered lines: " + uncoveredLinesBuilder);
            LogUtil.info("Enter addIncrGenerateQuestion: {}",
                    workFlowContext.getSourceFile().getVirtualFile().getPath());
            // An empty text means no uncovered line was found inside the method.
            if (!uncoveredLinesBuilder.toString().isEmpty()) {
                RequestUtil.addIncrGenerateQuestion(workFlowContext.getSourceFile().getProject());
            } else {
                Workflow.rejectWithoutReport(psiFile.getProject());
            }
            LogUtil.info("extract uncovered lines end");
        }
    }
}
