/*
 * Counts and extracts test methods from a code snippet by parsing it as a Java PSI file.
 * parseTestMethods does the shared work: it builds a PSI file from the text, wraps a fragment that
 * has no class in a synthetic class and parses again, then keeps the methods of the first class
 * that PsiMethodUtil.isTest accepts. The counting methods use that list, either taking its size or
 * keeping only methods whose line span contains an error line.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.PsiFileUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 分析测试代码片段的util
 */
public class AnalyzeUtil {
    /**
     * Returns 0 for any language other than Java or on any parse failure, because parseTestMethods
     * then returns an empty list.
     */
    public static int countNumOfTestCases(String language, String testFileContent, Project project) {
        LogUtil.info("enter countNumOfTestCases::testFileContent {} ", testFileContent);
        List<PsiMethod> testMethods = parseTestMethods(language, testFileContent, project);
        return testMethods.size();
    }

    /**
     * 检测测试代码片段中存在特定错误的测试用例个数
     * @param language 语言
     * @param testFileContent 测试代码片段
     * @param project 项目
     * @param errorLines 出错行数集合
     * @return 存在出错行测试方法数量
     */
    public static int countNumOfErrorTestCases(String language, String testFileContent, Project project,
                                               List<Integer> errorLines) {
        List<PsiMethod> testMethods = parseTestMethods(language, testFileContent, project);
        return (int) testMethods.stream()
                .filter(method -> {
                    int startLineNum = CommonPsiUtil.getStartLineNum(method);
                    int endLineNum = CommonPsiUtil.getEndLineNum(method);
                    return errorLines.stream()
                            .anyMatch(errorLineNum -> errorLineNum >= startLineNum && errorLineNum <= endLineNum);
                })
                .count();
    }

    public static List<PsiMethod> parseTestMethods(String language, String testFileContent, Project project) {
        try {
            // Any other language falls through to the empty list at the end.
            if (Language.JAVA.getValue().equals(language)) {
                PsiFile testFile = PsiFileUtil.createPsiJavaFile(project, "", testFileContent);
                if (!(testFile instanceof PsiJavaFile)) {
                    return new ArrayList<>();
                }
                PsiClass[] classes = ReadAction.compute(((PsiJavaFile) testFile)::getClasses);
                // A fragment holding only methods gives no class, so it is wrapped in a class
                // named UnitTest and parsed again, letting bare methods still be found.
                if (classes.length == 0) { // 用于兼容切割后没有class语句的代码片段
                    String classHeaderCode = "class UnitTest {";
                    testFileContent = classHeaderCode + testFileContent + "}"; // 这里是把切割掉的class内容加上，保证能解析到函数
                    return parseTestMethods(language, testFileContent, project);
                }
                // Only the first class is inspected, so test methods in any further top-level
                // class are not returned.
                PsiClass aClass = ReadAction.compute(() -> classes[0]);
                return ReadAction.compute(() -> Stream.of(aClass.getMethods()).filter(PsiMethodUtil::isTest).collect(
                    Collectors.toList()));
            }
        } catch (Exception e) {
            // Any exception is logged and turned into an empty result instead of propagating to
            // the counters.
            LogUtil.error("countNumOfTestCases error", e);
        }
        return new ArrayList<>();
    }

    public static int countNumOfTestCasesInSmartMode(String language, String testFileContent, Project project) {
        // Waits until indexing has finished and runs the count inside a read action, so isTest
        // checks see resolved PSI.
        return DumbService.getInstance(project)
                .runReadActionInSmartMode(() -> countNumOfTestCases(language, testFileContent, project));
    }
}
