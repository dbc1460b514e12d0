package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.java.agent.bean.CompileProblems;
import com.huawei.utcore.java.agent.bean.CompileResult;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.FileParam;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.utils.AnalyzeUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Statistics ("dot") of a generation run.
 */
public class StatisticUtil {
    /**
     * Fills the compile part of a result from the problems of the content.
     *
     * @param problems      the compile problems
     * @param compileResult receives message, error count, failing test-case count and exit code
     * @param content       the test file text, counted when the problems name no file (failing test cases are
     *                      counted in the text of the file the problems' lines refer to)
     * @param project       the project
     */
    public static void setCompileMessage(List<CompileProblems> problems, CompileResult compileResult, String content,
            Project project) {
        compileResult.setCompileMessage(CompileUtil.buildProblems(problems));
        compileResult.setCompileErrorCount(problems.size());
        compileResult.setExitCode(problems.isEmpty() ? 0 : 1);
        List<Integer> errorLines = problems.stream().map(CompileProblems::getStartLine).collect(Collectors.toList());
        VirtualFile file = problems.isEmpty() ? null : problems.get(0).getFile();
        String text = file == null ? content
                : ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(file).getText());
        compileResult.setCompileErrorCaseCount(problems.isEmpty() || text == null ? 0
                : AnalyzeUtil.countNumOfErrorTestCases(Language.JAVA.getValue(), text, project, errorLines));
    }

    /**
     * Number of test cases in the accepted (final) test file.
     *
     * @param project         the project
     * @param filledDotParams the dot parameters sent (their writeToFileContent is used when neither
     *                        the context nor the current source file has a test file)
     * @return the count
     */
    public static int getUtAcceptedCasesCount(Project project, JSONObject filledDotParams) {
        PsiFile testFile = WorkFlowContext.getInstance(project).getTestFile();
        String content = testFile != null && testFile.isValid() ? ReadAction.compute(testFile::getText) : null;
        DTAgentPersistentState state = DTAgentPersistentState.getInstance(project);
        if ((content == null || content.isBlank()) && state.getFilePath() != null) {
            content = new FileParam(project, state.getFilePath()).getTestFileContent();
        }
        if (content == null || content.isBlank()) {
            content = state.getWriteToFileContent();
        }
        if ((content == null || content.isBlank()) && filledDotParams != null) {
            content = filledDotParams.getString("writeToFileContent");
        }
        if (content == null || content.isBlank()) {
            return 0;
        }
        return AnalyzeUtil.countNumOfTestCases(Language.JAVA.getValue(), content, project);
    }

    /**
     * The end-to-end statistics of the current method; callers add to the returned object.
     *
     * @param project the project
     * @return a mutable, ordered object
     */
    public static JSONObject getEndToEndDotInfoV2(Project project) {
        DTAgentPersistentState state = DTAgentPersistentState.getInstance(project);
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        JSONObject dot = new JSONObject(new LinkedHashMap<>());
        dot.put("filePath", state.getFilePath());
        dot.put("methodName", DTAgentPersistentState.collectMethodName(project));
        dot.put("paramTypes", DTAgentPersistentState.collectParamTypes(project));
        dot.put("taskEndProcess", state.getTaskEndProcess());
        dot.put("fixTime", state.getCurrentFixTime());
        dot.put("round", context.getRound());
        dot.put("costTime", System.currentTimeMillis() - state.getDotStartTime());
        dot.put("writeToFileLine", state.getWriteToFileLine());
        dot.put("compileDot", state.getCompileDot());
        JSONObject utGenerate = new JSONObject(new LinkedHashMap<>());
        utGenerate.put("totalCompileErrorNum", context.getTotalCompileErrorNum());
        utGenerate.put("fixedCompileErrorNum", context.getFixedCompileErrorNum());
        utGenerate.put("totalTestCaseNum", context.getTotalTestCaseNum());
        utGenerate.put("passedTestCaseNum", context.getPassedTestCaseNum());
        utGenerate.put("coveredLineNum", context.getCoveredLineNum());
        utGenerate.put("totalLineNum", context.getTotalLineNum());
        dot.put("utGenerate", utGenerate);
        return dot;
    }
}
