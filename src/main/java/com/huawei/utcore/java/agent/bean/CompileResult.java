package com.huawei.utcore.java.agent.bean;

import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.java.agent.util.CompileUtil;
import com.huawei.utcore.java.agent.util.StatisticUtil;
import com.huawei.utcore.java.utils.AnalyzeUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

/**
 * Result of compiling a test file: exit code (0 = no errors), compile code (non-zero when the compile
 * could not run), the error list as text, the number of errors and of test cases with errors, and
 * the test file cut down to the failing test cases.
 */
@Data
public class CompileResult {
    private int exitCode;

    private int compileCode;

    private String compileMessage;

    private int compileErrorCount;

    private int compileErrorCaseCount;

    private String cropTestFileContent;

    /**
     * Compiles the test file (its ERROR highlights) and describes the result for the given content.
     *
     * @param virtualFile the test file
     * @param project     the project
     * @param content     the test file text
     * @return the result (exit code 1 and compile code 1 when there is no file)
     */
    public static CompileResult collectCompileResult(VirtualFile virtualFile, Project project, String content) {
        CompileResult result = new CompileResult();
        if (virtualFile == null) {
            result.setExitCode(1);
            result.setCompileCode(1);
            result.setCompileMessage("test file not found");
            return result;
        }
        List<CompileProblems> problems = CompileUtil.getProblems(virtualFile, project);
        StatisticUtil.setCompileMessage(problems, result, content, project);
        result.setCropTestFileContent(crop(content, problems, project));
        return result;
    }

    /**
     * Compiles the current text of a test file.
     *
     * @param psiFile the test file
     * @return the result
     */
    public static CompileResult collectCompileResult(PsiFile psiFile) {
        return collectCompileResult(psiFile.getVirtualFile(), psiFile.getProject(), ReadAction.compute(psiFile::getText));
    }

    /**
     * The content without the test methods that hold no error line.
     */
    private static String crop(String content, List<CompileProblems> problems, Project project) {
        if (content == null || problems.isEmpty()) {
            return content;
        }
        List<String> lines = new ArrayList<>(Arrays.asList(content.split("\n", -1)));
        List<PsiMethod> testMethods = AnalyzeUtil.parseTestMethods(Language.JAVA.getValue(), content, project);
        List<int[]> dropped = new ArrayList<>();
        for (PsiMethod method : testMethods) {
            int start = ReadAction.compute(() -> CommonPsiUtil.getStartLineNum(method));
            int end = ReadAction.compute(() -> CommonPsiUtil.getEndLineNum(method));
            if (problems.stream().noneMatch(p -> p.getStartLine() >= start && p.getStartLine() <= end)) {
                dropped.add(new int[] {start, end});
            }
        }
        dropped.sort((a, b) -> b[0] - a[0]);
        for (int[] range : dropped) {
            if (range[0] >= 1 && range[1] <= lines.size() && range[0] <= range[1]) {
                lines.subList(range[0] - 1, range[1]).clear();
            }
        }
        return String.join("\n", lines);
    }
}
