package com.huawei.utcore.java.agent.bean;

import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.java.agent.util.CompileUtil;
import com.huawei.utcore.java.utils.AnalyzeUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import lombok.Data;

import java.util.List;
import java.util.stream.Collectors;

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

    /** Compiles the test file's current text (given as testFileContent) and counts its errors and failing cases. */
    public static CompileResult collectCompileResult(VirtualFile testFile, Project project, String testFileContent) {
        return collect(testFile == null ? null : PsiManager.getInstance(project).findFile(testFile), testFileContent);
    }

    /** Compiles the test file's current text; compileCode 1 when there is no file. */
    public static CompileResult collectCompileResult(PsiFile testFile) {
        return collect(testFile, null);
    }

    private static CompileResult collect(PsiFile testFile, String testFileContent) {
        CompileResult result = new CompileResult();
        if (testFile == null) {
            result.setCompileCode(1);
            return result;
        }
        List<UTErrorMsg> errors = CompileUtil.getErrors(testFile);
        result.setExitCode(errors.isEmpty() ? 0 : 1);
        result.setCompileErrorCount(errors.size());
        result.setCompileMessage(CompileUtil.buildErrorMsg(errors));
        if (testFileContent != null) {
            List<Integer> lines = errors.stream().map(UTErrorMsg::getLineNum).collect(Collectors.toList());
            result.setCompileErrorCaseCount(AnalyzeUtil.countNumOfErrorTestCases("java", testFileContent,
                testFile.getProject(), lines));
        }
        return result;
    }
}
