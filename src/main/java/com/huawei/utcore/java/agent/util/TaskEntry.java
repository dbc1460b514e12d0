/*
 * Provides the two entry points of the unit-test workflow, both of which record their state in the
 * project's WorkFlowContext before handing off. Generation stores the GENERATE stage, workflow V2
 * and the source method and file, then starts the global request through RequestUtil. Fixing
 * stores the test file text, applies a local fix and saves it if the text changed, compiles, and
 * runs the test only if compilation gave no errors. With no error text at all, it marks the fix as
 * ended and continues as a fresh generation. Otherwise it stores the error text, resets a set of
 * context fields and starts the model fix through Workflow.nextModelFix.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProcessUtil;
import com.huawei.utcore.java.agent.bean.Stage;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.bean.WorkFlowVersion;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TaskEntry {
    /**
     * 生成测试用例入口
     * @param sourceMethod 选中的目标需要触发UT生成的方法
     */
    public static void generateTestFile(PsiMethod sourceMethod) {
        Project project = sourceMethod.getProject();

        // 保存context
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        // All context fields are written before the request is started on the last line of the
        // method.
        context.setStage(Stage.GENERATE);
        context.setWorkFlowVersion(WorkFlowVersion.V2);
        context.setSourceMethod(sourceMethod);
        context.setSourceFile(sourceMethod.getContainingFile());

        // 发起请求
        RequestUtil.nextGlobalRequest(project);
    }

    public static void fixTestFile(PsiFile testFile, PsiMethod sourceMethod) {
        // 保存context
        WorkFlowContext context = WorkFlowContext.getInstance(testFile.getProject());
        // The PSI text is read inside a ReadAction so that this can be called off the read thread.
        String testFileText = ReadAction.compute(testFile::getText);
        context.setGenTestFile(testFileText);

        // 本地修复
        String fixedCode = Workflow.localFix(testFileText, sourceMethod);

        // 保存到context中
        Project project = testFile.getProject();
        context.setStage(Stage.FIX);
        context.setWorkFlowVersion(WorkFlowVersion.V2);
        // The document is rewritten only when the local fix changed the text; genTestFile keeps
        // the pre-fix text, which is set again below.
        if (!fixedCode.equals(testFileText)) {
            String testFilePath = testFile.getVirtualFile().getPath();
            ContentUtil.saveDocumentContentByOriRelativePath(testFilePath, fixedCode, project);
        }
        context.setTestFile(testFile);
        context.setGenTestFile(testFileText);
        context.setSourceMethod(sourceMethod);
        context.setTestFilePath(ReadAction.compute(() -> testFile.getVirtualFile().getCanonicalPath()));
        context.setSourceClass(ReadAction.compute(sourceMethod::getContainingClass));
        context.setSourceFile(ReadAction.compute(sourceMethod::getContainingFile));

        // 执行编译操作
        String errorMsg = "";
        // The AtomicReference carries the error text out of the lambda, which cannot assign to a
        // local variable.
        AtomicReference<String> compileErrors = new AtomicReference<>();
        LogUtil.info("in_runProcessWithProgressSynchronously_TaskEntry");
        long start = System.currentTimeMillis();
        ProcessUtil.runProcessWithProgressSynchronously(project, () -> {
            String testFilePath = context.getTestFilePath();
            // Each error becomes "path:line:error:info", then a newline and the offending line.
            // For example: "/p/FooTest.java:12:error:cannot find symbol\n  foo();". Errors are
            // separated by a blank line.
            String format = "%s:%s:error:%s\n%s";
            String errors = CompileUtil.getErrors(testFile).stream()
                .map(error -> String.format(format, testFilePath, error.getLineNum(), error.getErrorInfo(), error.getErrorLine()))
                .collect(Collectors.joining("\n\n"));
            compileErrors.set(errors);
        });
        long end = System.currentTimeMillis();
        LogUtil.info("out_runProcessWithProgressSynchronously_TaskEntry: {}", end - start);

        if (StringUtils.isNotBlank(compileErrors.get())) {
            errorMsg = compileErrors.get();
        } else {
            // 若编译未通过，不进行测试执行
            String runTimeError = RunTestUtil.runTest(testFile);
            if (StringUtils.isNotBlank(runTimeError)) {
                errorMsg = runTimeError;
            }
        }

        // When neither compilation nor the test run produced error text, the fix-end scene is
        // recorded and the flow restarts as a generation for the same source method.
        if (StringUtils.isBlank(errorMsg)) {
            Map<String, Object> fixResult = new HashMap<>();
            fixResult.put("tool_result_scene", "fix_test_code_fix_end");
            context.setFixResult(fixResult);
            // 直接生成/执行
            generateTestFile(sourceMethod);
            return;
        }

        context.setErrorMsg(errorMsg);

        // 清理context处理
        context.setXmlText("");
        // Before the model fix, the frameworks are reset to the JUnit 5 and Mockito defaults,
        // enhanced fix mode is switched on, and the cached fields below are cleared.
        context.setTestFramework(TestFrameworkEnum.JUNIT5.getValue());
        context.setMockFramework(MockFrameworkEnum.MOCKITO.getValue());
        // 重置fixStage
        context.setFixStage(null);
        context.setEnhancedFixMode(true);
        context.setPreviousSignatures(null);
        context.setCalleeChain(null);
        context.setExistedTestMethods(null);
        context.setRemoteParameterHeaders(null);
        context.setRemoteParameterUrl(null);
        context.setCoverage(null);
        context.setUncoveredLines(null);
        context.setDtMessage(null);
        context.setPomContent(null);

        // 模型修复
        Workflow.nextModelFix(project);
    }
}
