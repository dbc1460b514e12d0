/*
 * Gathers the inputs of a unit-test generation workflow for one source method and writes them into
 * a caller-supplied variable map, the per-project WorkFlowContext and the persisted agent state.
 * The inputs are existing test callers and the callee chain, the test and mock frameworks, a
 * simplified and inlined source text of the method's file, cross-mock parameters, static methods
 * to mock, and the shared non-test part of an earlier test class. Most steps read PSI inside
 * ReadAction and log exceptions instead of throwing, so a failing step leaves empty defaults or
 * earlier values behind. The mutation-analysis path edits the module's pom, reloads it, runs the
 * analysis and then stores its counts before calling back.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.localcore.common.util.JetBrainsFuncUtil;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.bean.UTFixErrorsMsg;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.MapUtil;
import com.huawei.utcore.common.utils.ProcessUtil;
import com.huawei.utcore.common.utils.ProjectUtil;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.InjectParam;
import com.huawei.utcore.java.agent.bean.MockTreeNode;
import com.huawei.utcore.java.agent.bean.MutationCoverage;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.preprocess.PreProcessor;
import com.huawei.utcore.java.preprocess.SimpleSourceCodeProcessor;
import com.huawei.utcore.java.utils.DependencyUtil;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds only static helpers and keeps no state of its own; all shared state lives in
 * WorkFlowContext, DTAgentPersistentState and the maps passed in.
 */
public class AgentPreProcessSubUtil {
    /**
     * 搜索本地代码库
     *
     * @param variableMap 局部变量
     * @param project     项目
     */
    public static void localCodebase(Map<String, Object> variableMap, Project project) {
        // The context's source method must already be set, because it is dereferenced here and
        // below without a null check.
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        PsiMethod sourceMethod = context.getSourceMethod();
        String methodDisplaySignature = PsiMethodUtil.getFullMethodSignature(sourceMethod);

        PsiFile containingFile = sourceMethod.getContainingFile();
        // The absolute path of the containing file is passed with the full signature to both
        // resolvers, so they can locate the same method.
        String filePath = containingFile.getVirtualFile().getPath();

        // 设置方法签名包含本地信息
        JetBrainsFuncUtil.setSignatureIncludesLocalInfo(true);

        // 存储结果
        List<String> existedTestMethods = new ArrayList<>();

        // 1. 搜索已有测试用例
        ProcessUtil.runProcess(() -> {
            try {
                // The list is added only after the resolver returns, so a failure leaves
                // existedTestMethods empty rather than partly filled.
                List<String> result = getTestCallers(project, methodDisplaySignature, filePath);
                existedTestMethods.addAll(result);
            } catch (Exception e) {
                LogUtil.error("Failed to resolve test callers", e);
            }
        });

        // 保存结果
        context.setExistedTestMethods(existedTestMethods);
        // Joined with newlines, so ["a", "b"] becomes "a\nb" and an empty list becomes an empty
        // string, which the prompt variable still receives.
        variableMap.put("existed_test_methods", String.join("\n", existedTestMethods));

        // 2. 搜索函数调用栈
        List<String> chain = getCalleeChain(project, methodDisplaySignature, filePath);
        // The callee chain is computed on the calling thread, not inside runProcess, and is stored
        // in both the context and the variable map like the test callers.
        context.setCalleeChain(chain);
        variableMap.put("call_chain", String.join("\n", chain));
    }

    /**
     * 获取被调用者的调用链
     *
     * @param project 项目
     * @param methodDisplaySignature 方法签名
     * @param filePath 文件路径
     * @return 调用链
     */
    @NotNull
    private static List<String> getCalleeChain(Project project, String methodDisplaySignature, String filePath) {
        // The resolver runs inside a read action so it can read PSI from any thread; an exception
        // is logged and turned into an empty list.
        List<String> nodes = ReadAction.compute(() -> {
            try {
                return JetBrainsFuncUtil.resolveCalleeCallChain(project, methodDisplaySignature, filePath);
            } catch (Exception e) {
                LogUtil.error("getCalleeChain_error", e);
                return new ArrayList<>();
            }
        });
        // A null from the resolver also becomes an empty list, so callers can join the result
        // without checking.
        return Optional.ofNullable(nodes).orElse(new ArrayList<>());
    }

    /**
     * 获取被测方法的调用者
     *
     * @param project 项目
     * @param methodDisplaySignature 方法签名
     * @param filePath 文件路径
     * @return 测试函数的调用者
     */
    @NotNull
    private static List<String> getTestCallers(Project project, String methodDisplaySignature, String filePath) {
        // Same pattern as getCalleeChain: read action, logged exception, empty list on failure.
        List<String> result = ReadAction.compute(() -> {
            try {
                return JetBrainsFuncUtil.resolveTestCallers(project, methodDisplaySignature, filePath);
            } catch (Exception e) {
                LogUtil.error("getTestCallers_error", e);
                return new ArrayList<>();
            }
        });
        // Null is replaced with an empty list, which keeps the @NotNull contract.
        return Optional.ofNullable(result).orElse(new ArrayList<>());
    }

    /**
     * 选择测试框架
     *
     * @param variableMap 局部变量
     * @param dataMap 用户设置
     * @param psiMethod 函数
     */
    public static void setFramework(Map<String, Object> variableMap, Map<String, Object> dataMap, PsiMethod psiMethod) {
        WorkFlowContext context = WorkFlowContext.getInstance(psiMethod.getProject());
        // Each framework is copied only when its key is present, so an absent key leaves both
        // variableMap and the context with their earlier values.
        if (dataMap.containsKey("testFramework")) {
            Object testFramework = dataMap.getOrDefault("testFramework", I18nBundle.message("dt.test.frame"));
            variableMap.put("test_framework", testFramework);
            context.setTestFramework(String.valueOf(testFramework));
        }
        if (dataMap.containsKey("mockFramework")) {
            Object mockFramework = dataMap.getOrDefault("mockFramework", I18nBundle.message("dt.mock.frame"));
            variableMap.put("test_mock", mockFramework);
            context.setMockFramework(String.valueOf(mockFramework));
        }
        // The dependency step runs in every case and reads back whatever test_framework and
        // test_mock the variable map now holds.
        addFrameworkDependency(variableMap, psiMethod);
    }

    private static void addFrameworkDependency(Map<String, Object> variableMap, PsiMethod psiMethod) {
        try {
            // Only the pair JUnit 5 plus Mockito, compared ignoring case, adds dependencies; any
            // other combination returns without touching the module.
            String testFramework = MapUtil.getString(variableMap, "test_framework");
            if (!testFramework.equalsIgnoreCase(TestFrameworkEnum.JUNIT5.getValue())) {
                return;
            }
            String mockFramework = MapUtil.getString(variableMap, "test_mock");
            if (!mockFramework.equalsIgnoreCase(MockFrameworkEnum.MOCKITO.getValue())) {
                return;
            }
            Module module = ProjectUtil.getModule(psiMethod);
            DependencyUtil.addDependencyWithoutConfirm(module, TestFrameworkEnum.JUNIT5, MockFrameworkEnum.MOCKITO);
            // The project is reloaded after adding the dependencies so the build model picks them
            // up; any exception in the whole step is only logged.
            DependencyUtil.reloadProject(module);
        } catch (Exception exception) {
            LogUtil.error("addFrameworkDependency fail. ", exception);
        }
    }

    /**
     * 获取方法的代码内容
     *
     * @param dataMap 用户设置
     * @param psiMethod 函数
     * @param project 项目
     * @param variableMap 局部变量
     * @param registerJson 缓存
     */
    public static void setFileContent(Map<String, Object> dataMap, PsiMethod psiMethod, Project project,
        Map<String, Object> variableMap, JSONObject registerJson) {
        DTLogUtils.printTimeLog("enter setFileContent");
        try {
            // Only the first element of "contexts" is processed; a missing key, a non-JSONArray
            // value or an empty array leaves every map unchanged.
            if (dataMap.containsKey("contexts")) {
                Object contextsObj = dataMap.get("contexts");
                if (!(contextsObj instanceof JSONArray)) {
                    return;
                }
                JSONArray contexts = (JSONArray) contextsObj;
                if (!contexts.isEmpty()) {
                    Object contextObj = contexts.get(0);
                    // The element is serialized and parsed again to get a JSONObject whatever its
                    // original type, and that new object replaces the element at index 0 later.
                    String jsonString = JSONObject.toJSONString(contextObj);
                    JSONObject context = JSONObject.parseObject(jsonString);
                    ArrayList<Class<? extends PreProcessor>> list = new ArrayList<>();
                    list.add(SimpleSourceCodeProcessor.class);
                    DTLogUtils.printTimeLog("enter parseContext");
                    // The frameworks are fixed to JUnit 5 and Mockito here regardless of what
                    // setFramework stored, and only the simple source code processor is requested.
                    ContextInfo contextInfo = PreProcessUtil.parseContext(psiMethod, TestFrameworkEnum.JUNIT5, MockFrameworkEnum.MOCKITO,
                        list);
                    DTLogUtils.printTimeLog("exit parseContext");

                    String simpleSourceCode = contextInfo.getSimpleSourceCode();
                    LogUtil.info("simpleSourceCode", simpleSourceCode);
                    // The simplified source is written first so it remains the content when the
                    // inlined text is null, too long or the later steps throw.
                    context.put("content", simpleSourceCode);
                    variableMap.put("file_content", simpleSourceCode);
                    DTLogUtils.printTimeLog("enter getSourceMethodTextWithInline");
                    // The inlined method feeds the cross-mock step, the static-mock list, the
                    // inner-call list and the method replacement below.
                    PsiMethod innerMethod = PsiMethodUtil.getSourceMethodTextWithInline(psiMethod);
                    DTLogUtils.printTimeLog("exit getSourceMethodTextWithInline");

                    // 测试信息都收集完，开始构建 cross mock 参数
                    Object crossMock = dataMap.get("crossMock");
                    // Cross-mock parameters are built only when crossMock equals exactly the
                    // string "yes"; other values, including Boolean true, skip it.
                    if ("yes".equals(crossMock)) {
                        buildCrossMockParam(innerMethod, variableMap, project);
                    }

                    // 收集待mock 静态方法列表
                    DTLogUtils.printTimeLog("enter filterStaticMockMethod");
                    List<String> methodList = PsiMethodUtil.filterStaticMockMethod(innerMethod);
                    DTLogUtils.printTimeLog("exit filterStaticMockMethod");
                    variableMap.put("static_mock_method", ContentUtil.buildStringList(methodList));

                    // registerJson gets innerCalls only when the array is non-empty, while the
                    // persisted state always receives its text, so an empty result overwrites an
                    // earlier value with "[]".
                    JSONArray innerCalls = PsiMethodUtil.parseInlineCalleesMethodList(innerMethod, project);
                    if (!innerCalls.isEmpty()) {
                        registerJson.put("innerCalls", innerCalls);
                    }
                    DTAgentPersistentState.getInstance(project).setInnerCalls(innerCalls.toJSONString());
                    DTLogUtils.printTimeLog("enter replaceMethods");
                    String inlineCode = replaceMethods(simpleSourceCode, innerMethod, project);
                    LogUtil.info("inlineSourceCode", inlineCode);
                    DTLogUtils.printTimeLog("exit replaceMethods");
                    // inline后的代码长度不超过8000时才替换文件内容
                    if (inlineCode != null && inlineCode.length() <= 8000) {
                        // For example, an inlined text of 8000 characters replaces the content,
                        // while one of 8001 keeps the simplified source.
                        context.put("content", inlineCode);
                        variableMap.put("file_content", inlineCode);
                    }
                    // The changed copy goes back into the array and is also stored under the
                    // separate key "contents".
                    contexts.set(0, context);
                    dataMap.put("contents", context);
                }
            }
        } catch (Exception e) {
            // An exception stops the remaining steps, but keys already written stay, such as
            // file_content holding the simplified source when replaceMethods fails.
            LogUtil.error("setFileContent fail ", e);
        }
        DTLogUtils.printTimeLog("exit setFileContent");
    }

    /**
     * Parses the simplified source into a temporary Java PSI file, removes every method from each
     * top-level class, adds a copy of the inlined method to each, and returns the resulting text;
     * a non-Java result is returned unchanged, and a null method leaves the classes without
     * methods.
     */
    private static String replaceMethods(String fileContent, PsiMethod method, Project project) {

        // 创建一个新的 PsiFile，将源代码插入到新创建的 PsiFile 中
        PsiFile tempSimpleSourcePsiFile =
            com.huawei.utcore.common.utils.PsiFileUtil.createPsiJavaFile(project, "TempSimpleSourcePsiFile.java", fileContent);

        if (tempSimpleSourcePsiFile instanceof PsiJavaFile) {
            // Deleting and adding PSI elements needs a write command, so the whole rewrite runs
            // inside one.
            WriteCommandAction.runWriteCommandAction(project, () -> {
                PsiJavaFile javaFile = (PsiJavaFile) tempSimpleSourcePsiFile;

                // 删除每个类的全部方法，再加入inline后的方法
                PsiClass[] classes = javaFile.getClasses();
                for (PsiClass aClass : classes) {
                    PsiMethod[] methods = aClass.getMethods();
                    for (PsiMethod psiMethod : methods) {
                        psiMethod.delete();
                    }
                    if (method != null) {
                        // 使用工厂创建方法并添加到类
                        PsiElementFactory elementFactory = JavaPsiFacade.getElementFactory(project);
                        // The class is passed as context so the method text is created against
                        // that class.
                        PsiMethod newInlineMethod = elementFactory.createMethodFromText(method.getText(), aClass);
                        aClass.add(newInlineMethod);
                    }
                }
            });
        }
        return tempSimpleSourcePsiFile.getText();
    }

    /**
     * Builds a mock tree from the inlined method, lets it fill an InjectParam, and writes the
     * combined injection plus the allowed and not-allowed function injections into the variable
     * map.
     */
    public static void buildCrossMockParam(PsiMethod innerMethod, Map<String, Object> variableMap, Project project) {
        MockTreeNode mockTreeNode = new MockTreeNode(innerMethod);
        mockTreeNode.buildMockTree(project);
        InjectParam injectParam = new InjectParam();
        mockTreeNode.buildMockInfo(project, injectParam);
        Object value;
        // 抽取信息构建 cross mock 参数
        variableMap.put("cross_mock", injectParam.buildInjection());
        // An empty injection collection is stored as an empty string; a non-empty one is stored as
        // the collection object itself.
        value = injectParam.getParamInjection().isEmpty() ? "" : injectParam.getParamInjection();
        variableMap.put("cross_mock_function", value);
        value = injectParam.getNotAllowParamInjection().isEmpty() ? "" : injectParam.getNotAllowParamInjection();
        variableMap.put("cross_mock_function_not_allow", value);
    }

    /**
     * 获取指定位置的文件上下文
     *
     * @param filePath 文件路径
     * @param project  项目
     * @return 文件上下文
     */
    public static JSONObject getContexts(String filePath, Project project) {
        // Builds a "file" context holding the project-relative path, the full document text and
        // in_workspace set to true.
        VirtualFile virtualFile = FileUtil.getFileByPath(filePath, project);
        JSONObject context = new JSONObject();
        context.put("type", "file");
        String relativeFilePath = "";
        String basePath = project.getBasePath();
        if (basePath != null) {
            // With base path /home/p and file /home/p/src/A.java the relative path is
            // "src/A.java"; a project without a base path keeps an empty file_path.
            relativeFilePath = com.intellij.openapi.util.io.FileUtil.getRelativePath(basePath, virtualFile.getPath(), '/');
        }
        context.put("file_path", relativeFilePath);

        // Only the document lookup runs under a read action; its text is read afterwards.
        Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
        String content = document.getText();
        context.put("content", content);
        context.put("in_workspace", true);
        return context;
    }

    /**
     * 获取函数的所有参数字符串
     */
    public static String getParameterListString(JSONArray parameterList) {
        // Separators go only between elements, so ["int a", "String b"] gives "int a, String b"
        // and an empty array gives "".
        StringBuilder paramsStringBuilder = new StringBuilder();
        for (int i = 0; i < parameterList.size(); i++) {
            paramsStringBuilder.append(parameterList.getString(i));
            if (i < parameterList.size() - 1) {
                paramsStringBuilder.append(", ");
            }
        }
        return paramsStringBuilder.toString();
    }

    /**
     * Collects signatures of the public methods of the class at filePath and then of each inner
     * class into one JSONObject; a class that cannot be found yields an empty object.
     */
    public static JSONObject getMethodInfoByFilePath(String filePath, Project project) {

        LogUtil.info("getMethodInfoByFilePath{}", filePath);
        PsiClass psiClass = PsiClassUtil.getPsiClassByFilePath(filePath, project);
        if (psiClass == null) {
            LogUtil.error("getMethodInfoByFilePath psiClass is null");
            return new JSONObject();
        }
        List<PsiMethod> publicMethod = PsiClassUtil.collectPublicMethods(psiClass);

        // retJsonObject 存储和构建 JSON 对象
        JSONObject retJsonObject = new JSONObject(new LinkedHashMap<>());
        PsiMethodUtil.getMethodSignature(publicMethod, retJsonObject);

        // 获取内部类信息
        PsiClass[] innerClasses = ReadAction.compute(psiClass::getInnerClasses);
        for (PsiClass innerClass : innerClasses) {
            List<PsiMethod> innerPublicMethod = PsiClassUtil.collectPublicMethods(innerClass);
            PsiMethodUtil.getInnerMethodSignature(innerClass, innerPublicMethod, retJsonObject);
        }

        LogUtil.info("return getMethodInfoByFilePath{}", retJsonObject);
        return retJsonObject;
    }

    /**
     * 提取并拼接ErrorMsgs中的处理后错误信息
     *
     * @param fixErrors 错误信息列表
     * @return 拼接后的错误信息字符串
     */
    public static String concatenateErrorMsgs(List<UTFixErrorsMsg> fixErrors) {
        if (fixErrors == null || fixErrors.isEmpty()) {
            return "";
        }

        // Messages are trimmed and blank or null ones skipped, so ["  a ", null, "", "b"] gives
        // "a\n\nb"; a null or empty list gives "".
        StringJoiner joiner = new StringJoiner("\n\n");

        for (UTFixErrorsMsg error : fixErrors) {
            String processedMsg = error.getProcessedErrorMsg();
            if (processedMsg != null && !processedMsg.trim().isEmpty()) {
                joiner.add(processedMsg.trim());
            }
        }

        return joiner.toString();
    }

    /**
     * Returns the text of an earlier test class with only the methods carrying a common annotation
     * left, or "" when no path is stored, the class is missing or any step throws.
     */
    public static String parseCommonPartCode(Project project) {
        try {
            String oldTestFilePath = DTAgentPersistentState.getInstance(project).getFilePath();
            if (StringUtils.isEmpty(oldTestFilePath)) {
                return "";
            }
            // The persisted path is mapped through PathUtil.replacePath before the class lookup.
            String testFilePath = PathUtil.replacePath(oldTestFilePath);
            PsiClass testFileClass = PsiClassUtil.getPsiClassByFilePath(testFilePath, project);
            if (testFileClass == null) {
                return "";
            }
            // Methods are removed from a copy, so the test class in the project is not changed;
            // the instanceof check is there because copy returns a plain PsiElement.
            PsiElement copy = ReadAction.compute(testFileClass::copy);
            if (!(copy instanceof PsiClass)) {
                return "";
            }
            PsiClass copiedClass = (PsiClass) copy;
            PsiMethod[] psiMethods = ReadAction.compute(copiedClass::getMethods);
            Stream.of(psiMethods)
                .filter(m -> !PsiMethodUtil.hasCommonAnnotation(m))
                .forEach(m -> ReadAction.run(m::delete));
            String textWithoutTestMethods = ReadAction.compute(copiedClass::getText);
            return StringUtils.isEmpty(textWithoutTestMethods) ? "" : textWithoutTestMethods;
        } catch (Exception e) {
            // 此处捕获全部异常
            LogUtil.error("parseTestFileContent error", e);
            return "";
        }
    }

    public static void runPitestMutationAnalysis(Project project) {
        // The default callback sends the pitest question request once the counts are stored.
        runPitestMutationAnalysis(project, () -> RequestUtil.pitestQuestionRequest(project));
    }

    public static void runPitestMutationAnalysis(Project project, Runnable callback) {
        // The source method comes from the workflow context, so it must be set before this
        // overload is used.
        PsiMethod sourceMethod = WorkFlowContext.getInstance(project).getSourceMethod();
        runPitestMutationAnalysis(sourceMethod, callback);
    }

    public static void runPitestMutationAnalysis(PsiMethod sourceMethod, Runnable callback) {
        Module module = ProjectUtil.getModule(sourceMethod);
        PomUtil.addPitestPlugin(module);
        // The plugin is added before the reload so the reloaded model contains it, the mutation
        // run starts only from the reload listener's callback, and the given callback runs last,
        // after the counts are stored.
        PitestMavenReloadListener.reloadAndRun(module, () -> MavenRunnerUtil.executePitestMutationCoverage(module, () -> {
            // After the run the pom is put back and the report's counts are kept for the question and the report.
            PomUtil.restorePitestPomFromBackup(module.getProject());
            // The report is located from the source method; killed and total counts are kept
            // apart, for example 7 killed out of 10 total.
            MutationCoverage mutationCoverage = FileUtil.parseMutationCoverage(MutationUtil.getPiTestReportFile(sourceMethod));
            WorkFlowContext.getInstance(module.getProject()).setKilledMutantNum(mutationCoverage.getKilled());
            WorkFlowContext.getInstance(module.getProject()).setTotalMutantNum(mutationCoverage.getTotal());
            callback.run();
        }));
    }
}
