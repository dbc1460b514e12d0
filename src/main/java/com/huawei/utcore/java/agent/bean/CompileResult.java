package com.huawei.utcore.java.agent.bean;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.util.CompileUtil;
import com.huawei.utcore.java.agent.util.StatisticUtil;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.List;
import java.util.stream.Collectors;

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
        result.setCropTestFileContent(crop(virtualFile, project, content, problems));
        return result;
    }

    /**
     * The test file without the test methods that hold no error line (PreProcessUtil), or the content
     * when there is no error or no PSI for the file.
     */
    private static String crop(VirtualFile virtualFile, Project project, String content,
        List<CompileProblems> problems) {
        if (problems.isEmpty()) {
            return content;
        }
        PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(virtualFile));
        if (psiFile == null) {
            return content;
        }
        List<Integer> errorLines = problems.stream().map(CompileProblems::getStartLine).distinct()
            .collect(Collectors.toList());
        try {
            return PreProcessUtil.parseTestCodeWithError(psiFile, errorLines).orElse(content);
        } catch (RuntimeException e) {
            LogUtil.error("crop test file fail", e);
            return content;
        }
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
}
