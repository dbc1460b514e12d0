/*
 * Builds the parameter maps that describe a Java method for LLM-based unit-test generation, and
 * prepares related inputs such as mutation findings, signatures and trimmed test code. Entry
 * points show a framework dialog, add test dependencies and call parseContext. parseContext builds
 * each registered PreProcessor class in list order against one shared ContextInfo and runs
 * readActionParse on it. The filled ContextInfo is then turned into a HashMap through a Gson round
 * trip. The branch-aware path appends SourceMethodBranchProcessor and splits the result into one
 * map per branch. Other helpers read a mutation report HTML file, format signatures and
 * declarations from PSI text, and delete unrelated methods from test files before returning their
 * text.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.BranchStrategyEnum;
import com.huawei.utcore.common.bean.IdeNameEnum;
import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.bean.UTScene;
import com.huawei.utcore.common.preprocess.BasePreProcessor;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.common.utils.DebugUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.bean.BranchInfo;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.plugin.ui.ClassSelectDialog;
import com.huawei.utcore.java.plugin.ui.CreateTestDialog;
import com.huawei.utcore.java.plugin.ui.JavaLLMBasedUTGenerationDialog;
import com.huawei.utcore.java.preprocess.BooleanProcessor;
import com.huawei.utcore.java.preprocess.CalleeNamesProcessor;
import com.huawei.utcore.java.preprocess.CalleesProcessor;
import com.huawei.utcore.java.preprocess.FieldsProcessor;
import com.huawei.utcore.java.preprocess.NameProcessor;
import com.huawei.utcore.java.preprocess.OtherMethodsProcessor;
import com.huawei.utcore.java.preprocess.PreProcessor;
import com.huawei.utcore.java.preprocess.PrivateCalleesProcessor;
import com.huawei.utcore.java.preprocess.SourceClassConstructorsProcessor;
import com.huawei.utcore.java.preprocess.SourceClassImportsProcessor;
import com.huawei.utcore.java.preprocess.SourceMethodBranchProcessor;
import com.huawei.utcore.java.preprocess.SourceMethodParametersProcessor;
import com.huawei.utcore.java.preprocess.SourceMethodReturnTypeClassConstructorsProcessor;
import com.huawei.utcore.java.preprocess.SourceMethodReturnTypeClassFieldsProcessor;
import com.huawei.utcore.java.preprocess.StaticCalleesProcessor;
import com.huawei.utcore.java.preprocess.TestClassContextProcessor;
import com.huawei.utcore.java.preprocess.TestClassFieldsProcessor;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiCall;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SlowOperations;
import com.intellij.util.ThrowableRunnable;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * PreProcessor工具类
 */
public class PreProcessUtil {
    /**
     * Preprocessor的list，新增Preprocessor需添加至该list
     */
    private static final List<Class<? extends PreProcessor>> PRE_PROCESSORS = new ArrayList<>();

    /**
     * pre_processor注册
     */
    static {
        // Registration order is the order in which parseContext runs the processors. All of them
        // write into the same ContextInfo, so a processor that reads values set by another must be
        // registered after it.
        PRE_PROCESSORS.add(BooleanProcessor.class);
        PRE_PROCESSORS.add(NameProcessor.class);
        PRE_PROCESSORS.add(SourceClassImportsProcessor.class);
        PRE_PROCESSORS.add(FieldsProcessor.class);
        PRE_PROCESSORS.add(SourceClassConstructorsProcessor.class);
        PRE_PROCESSORS.add(SourceMethodParametersProcessor.class);
        PRE_PROCESSORS.add(SourceMethodReturnTypeClassConstructorsProcessor.class);
        PRE_PROCESSORS.add(SourceMethodReturnTypeClassFieldsProcessor.class);
        PRE_PROCESSORS.add(CalleesProcessor.class);
        PRE_PROCESSORS.add(CalleeNamesProcessor.class);
        PRE_PROCESSORS.add(PrivateCalleesProcessor.class);
        PRE_PROCESSORS.add(StaticCalleesProcessor.class);
        PRE_PROCESSORS.add(OtherMethodsProcessor.class);
        PRE_PROCESSORS.add(TestClassFieldsProcessor.class);
        PRE_PROCESSORS.add(TestClassContextProcessor.class);
    }

    /**
     * 根据选中的PsiElement生成parameters
     *
     * @param element 选中的类/方法
     * @return Pair，包含单个任务的参数和批量任务的参数
     */
    public static Pair<Map<String, Object>, List<Map<String, Object>>> parseAllTaskParameters(PsiElement element) {
        if (element == null) {
            return Pair.create(new HashMap<>(), new ArrayList<>());
        }
        // Selecting a class always takes the batch path. The single-task map stays empty and the
        // list holds one map per method chosen in the dialog.
        if (element instanceof PsiClass) {
            PsiClass sourceClass = (PsiClass) element;
            return Pair.create(new HashMap<>(), parseBatchTaskParameters(sourceClass));
        } else if (element instanceof PsiMethod) {
            PsiMethod sourceMethod = (PsiMethod) element;
            // Only the exact setting value "enabled" selects the ALL strategy. The batch list then
            // starts with the whole-method map, followed by one map per branch.
            final String allBranchesConfig = UTBotSettingsState.getInstance().getEnableBranchDepthCoverage();
            if ("enabled".equals(allBranchesConfig)) {
                return Pair.create(new HashMap<>(), parseBatchTaskParameters(sourceMethod, BranchStrategyEnum.ALL));
            } else {
                // If coverage data marks the method as covered, the INCREMENTAL strategy returns
                // only per-branch maps for branches that removeCoveredBranches kept. Otherwise one
                // single-task map is returned. If the user cancels a dialog, both sides of the
                // Pair are empty.
                if (CoverageUtil.isCovered(sourceMethod)) {
                    return Pair.create(new HashMap<>(),
                        parseBatchTaskParameters(sourceMethod, BranchStrategyEnum.INCREMENTAL));
                }
                return Pair.create(parseTaskParameters(sourceMethod), new ArrayList<>());
            }
        }
        return Pair.create(new HashMap<>(), new ArrayList<>());
    }

    /**
     * 变异检测提取源方法代码和不可杀死突变体信息
     *
     * @param mutationReportFile mutation_report html文件路径
     * @param methodInfo         源方法信息
     * @return 源方法代码和不可杀死突变体
     */
    public static Optional<Map<String, String>> parseMutationReport(@NotNull File mutationReportFile,
        PsiMethod methodInfo) {
        // The result holds exactly one key, mutation_error_message. If parsing throws, the
        // exception is logged and the key holds whatever was gathered before it, possibly an empty
        // string. The Optional is never empty.
        HashMap<String, String> resultMap = new HashMap<>();
        StringBuilder contents = new StringBuilder();
        try {
            // PIT writes empty anchors as <a name='..'/>; HTML parsing would leave them open around the
            // line number and the first mutant of a line, so they are closed first.
            Document document = Jsoup.parse(Files.readString(mutationReportFile.toPath())
                .replaceAll("(<a name='[^']*')/>", "$1></a>"));

            // 查询所有包含<p>标记的<tr>元素
            Elements trsHasPElements = document.select("tr:has(p)");
            // Each table row that contains <p> elements is handled as one source line with its
            // mutants. The own text of the row's first anchor is used as that line's number.
            for (Element trsHasPElement : trsHasPElements) {
                Element aElement = trsHasPElement.selectFirst("a");
                if (aElement == null) {
                    continue;
                }
                String aRowNum = aElement.ownText();
                // containsOwn does substring matching, so the stream keeps only the cell whose own
                // text equals the number exactly. For example, for "1" the selector also matches
                // cells "12" and "21", but only "1" passes the filter. The <pre> in that cell's
                // row then supplies the source text.
                String sourceCode = document.select("td:containsOwn(" + aRowNum + ")")
                    .stream()
                    .filter(element -> aRowNum.equals(element.ownText()))
                    .findFirst()
                    .map(element -> element.parent().selectFirst("pre"))
                    .map(Element::text)
                    .orElse(null);

                // 如果sourceCode为空，跳过此次循环
                if (sourceCode == null) {
                    continue;
                }

                Elements pElements = trsHasPElement.select("p");
                for (Element pElement : pElements) {
                    Element spanElement = pElement.selectFirst("span");
                    if (spanElement == null) {
                        continue;
                    }

                    // A paragraph counts only if it has a span with at least one child element,
                    // because the method name is read from that first child.
                    if (spanElement.children().isEmpty()) {
                        continue;
                    }

                    // The name is the first space-separated token of the child's trimmed own text.
                    // For example, text "  foo bar" gives "foo". Only exact matches with the
                    // method's simple name are kept, so mutants in same-named overloads are kept
                    // as well.
                    String functionName = spanElement.child(0).ownText().trim().split(" ")[0].trim();

                    if (!methodInfo.getName().equals(functionName)) {
                        continue;
                    }

                    // Each kept entry is "source // mutant text", and entries are separated by
                    // <br>. NO_COVERAGE entries are added as they are. SURVIVED entries also get
                    // the text of the row's first <div>. Paragraphs with any other class are
                    // dropped.
                    String result = sourceCode + " // " + pElement.ownText();
                    if (pElement.is("p.NO_COVERAGE")) {
                        contents.append(result).append("<br>");
                    } else if (pElement.is("p.SURVIVED")) {
                        Element divElement = trsHasPElement.selectFirst("div");
                        String survivedResult = divElement != null ? result + " " + divElement.text() : result;
                        contents.append(survivedResult).append("<br>");
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error("parseMutationReport_error", e);
        }

        resultMap.put("mutation_error_message", contents.toString());
        return Optional.of(resultMap);
    }

    /**
     * 变异检测提取参数
     *
     * @param event 触发动作
     * @param file  源文件
     * @param methodInfo 源方法信息
     * @return 变异检测参数，包括source_method_name，code，cls，test_class_context
     */
    public static Map<String, String> parseMutationParameters(@NotNull AnActionEvent event, PsiFile file,
        PsiMethod methodInfo) {
        // The keys source_method_name, code and cls are always set. test_class_context is added
        // only when the file's class, its test file, the event's project and the PSI file for that
        // path all resolve.
        HashMap<String, String> resultMap = new HashMap<>();
        resultMap.put("source_method_name", methodInfo.getName());
        resultMap.put("code", methodInfo.getText());
        resultMap.put("cls", file.getName());

        Optional<PsiClass> psiClass = PsiClassUtil.getValidClass(file);
        // getTestFile returns a java.io.File. Its path is looked up in the local file system and
        // then loaded as a PsiFile of the event's project, so a test file missing on disk or
        // outside the VFS leaves out test_class_context without logging.
        psiClass.ifPresent(aClass -> FileUtil.getTestFile(aClass).ifPresentOrElse(testFile -> {
            VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(testFile.getPath());
            if (event.getProject() == null || virtualFile == null) {
                return;
            }
            PsiFile projectTestFile = PsiManager.getInstance(event.getProject()).findFile(virtualFile);
            if (projectTestFile == null) {
                return;
            }
            PsiFile testPsiFile = (PsiFile) projectTestFile.copy();
            PsiClassUtil.getValidClass(testPsiFile).ifPresentOrElse(testPsiClass -> {
                // This deletes methods from a copy of the project's test file, inside a write
                // command, before its text is read. The stored context is the trimmed copy.
                removeNotRelevantMethods(methodInfo, testPsiFile, testPsiClass);
                resultMap.put("test_class_context", testPsiFile.getText());
            }, () -> LogUtil.error("Fail to get testPsiClass file", Optional.empty()));
        }, () -> LogUtil.error("Fail to get PsiClass file", Optional.empty())));
        LogUtil.info("parseMutationParameters success");
        return resultMap;
    }

    /**
     * 删除不相关方法
     *
     * @param methodInfo 源方法信息
     * @param file      文件信息
     * @param psiClass  psiClass
     */
    private static void removeNotRelevantMethods(PsiMethod methodInfo, PsiFile file, PsiClass psiClass) {
        // A test method is kept only if at least one call or new-expression in it resolves to a
        // method whose simple name equals the source method's name. Because only names are
        // compared, calls to overloads or to same-named methods of other classes also keep a test.
        // Deleting PSI elements requires this write command.
        WriteCommandAction.runWriteCommandAction(file.getProject(), () -> {
            Arrays.stream(psiClass.getMethods()).forEach(method -> {
                boolean anyMatch = PsiTreeUtil.findChildrenOfType(method, PsiCallExpression.class)
                    .stream()
                    .anyMatch(info -> {
                        // A call that does not resolve gives null and never counts as a match.
                        PsiMethod psiMethod = info.resolveMethod();
                        return psiMethod != null && psiMethod.getName().equals(methodInfo.getName());
                    });
                if (!anyMatch) {
                    method.delete();
                }
            });
        });
    }

    /**
     * 根据PsiMethod生成parameters
     *
     * @param psiMethod 目标方法
     * @return 组织成task的parameters字段后的信息
     */
    public static Map<String, Object> parseTaskParameters(@NotNull PsiMethod psiMethod) {
        // If the dialog is cancelled, an empty map is returned before any dependency is added or
        // context is collected.
        JavaLLMBasedUTGenerationDialog llmBasedUtGenDialog = new JavaLLMBasedUTGenerationDialog(psiMethod);
        if (!llmBasedUtGenDialog.showAndGet()) {
            return new HashMap<>();
        }
        // 获取选择的框架信息
        TestFrameworkEnum testFrameworkEnum = TestFrameworkEnum.getInstanceByValue(
            llmBasedUtGenDialog.getTestFramework());
        MockFrameworkEnum mockFrameworkEnum = MockFrameworkEnum.getInstanceByValue(
            llmBasedUtGenDialog.getMockFramework());

        // 检测测试依赖
        DependencyUtil.addDependency(psiMethod, testFrameworkEnum, mockFrameworkEnum);
        // The framework values from the dialog are passed into every processor through
        // parseContext, and they are also written into the ContextInfo.
        ContextInfo contextInfo = parseContext(psiMethod, testFrameworkEnum, mockFrameworkEnum);
        String json = Constant.GSON.toJson(contextInfo);
        // With HashMap.class as the target, Gson produces nested maps and lists for objects and
        // arrays, and Double for every JSON number. Keys are the serialized field names, for
        // example "branch_infos".
        return Constant.GSON.fromJson(json, HashMap.class);
    }

    /**
     * 根据分支策略批量生成parameters
     *
     * @param psiMethod 方法
     * @param branchStrategyEnum 分支策略
     * @return 批量组织成task的parameters字段后的信息
     */
    public static List<Map<String, Object>> parseBatchTaskParameters(@NotNull PsiMethod psiMethod,
        BranchStrategyEnum branchStrategyEnum) {
        JavaLLMBasedUTGenerationDialog llmBasedUtGenDialog = new JavaLLMBasedUTGenerationDialog(psiMethod);
        if (!llmBasedUtGenDialog.showAndGet()) {
            return new ArrayList<>();
        }
        // If the dialog is cancelled, an empty list is returned, so callers cannot tell a cancel
        // apart from a method with no uncovered branches.
        List<Map<String, Object>> batchTaskParameters = new ArrayList<>();
        TestFrameworkEnum testFrameworkEnum = TestFrameworkEnum.getInstanceByValue(
            llmBasedUtGenDialog.getTestFramework());
        MockFrameworkEnum mockFrameworkEnum = MockFrameworkEnum.getInstanceByValue(
            llmBasedUtGenDialog.getMockFramework());
        DependencyUtil.addDependency(psiMethod, testFrameworkEnum, mockFrameworkEnum);
        ContextInfo contextInfo = parseContext(psiMethod, testFrameworkEnum, mockFrameworkEnum, branchStrategyEnum);
        String json = Constant.GSON.toJson(contextInfo);
        Map<String, Object> map = Constant.GSON.fromJson(json, HashMap.class);
        if (branchStrategyEnum == BranchStrategyEnum.ALL) {
            batchTaskParameters.add(map);
        }
        // Each branch task is a shallow copy of the base map. The "branch_infos" list is removed
        // and "branch_info" holds the BranchInfo object itself, not a Gson map. For example, 3
        // branches under ALL give 4 tasks. Under INCREMENTAL with 2 of 3 branches removed, there
        // is 1 task.
        contextInfo.getBranchInfos().forEach(branchInfo -> {
            Map<String, Object> taskParameters = new HashMap<>(map);
            taskParameters.remove("branch_infos");
            taskParameters.put("branch_info", branchInfo);
            batchTaskParameters.add(taskParameters);
        });

        if (branchStrategyEnum == BranchStrategyEnum.ALL) {
            // Index 0 is the same object as map. The copies were already taken and removed the key
            // on their own, so this only strips the branch list from the whole-method task.
            batchTaskParameters.get(0).remove("branch_infos");
        }
        return batchTaskParameters;
    }

    /**
     * 根据PsiClass生成批量生成parameters
     *
     * @param psiClass 目标类
     * @return 批量组织成task的parameters字段后的信息
     */
    public static List<Map<String, Object>> parseBatchTaskParameters(@NotNull PsiClass psiClass) {
        // Dependencies are added once for the class. Each method selected in the dialog then gets
        // its own context, in the order the dialog returns them.
        CreateTestDialog createTestDialog = new CreateTestDialog(psiClass, true);
        if (!createTestDialog.showAndGet()) {
            return new ArrayList<>();
        }
        TestFrameworkEnum testFrameworkEnum = TestFrameworkEnum.getInstanceByValue(
            createTestDialog.getTestFramework());
        MockFrameworkEnum mockFrameworkEnum = MockFrameworkEnum.getInstanceByValue(
            createTestDialog.getMockFramework());
        DependencyUtil.addDependency(psiClass, testFrameworkEnum, mockFrameworkEnum);
        List<Map<String, Object>> batchTaskParameters = new ArrayList<>();
        createTestDialog.getSelectedMethod().forEach(psiMethod -> {
            ContextInfo contextInfo = parseContext(psiMethod, testFrameworkEnum, mockFrameworkEnum);
            String json = Constant.GSON.toJson(contextInfo);
            Map<String, Object> taskParameters = Constant.GSON.fromJson(json, HashMap.class);
            batchTaskParameters.add(taskParameters);
        });
        return batchTaskParameters;
    }

    /**
     * 根据PsiClass生成类级别批量生成的parameters
     *
     * @param psiClass 选中的类
     * @return 类级别批量生成的parameters
     */
    public static Map<PsiMethod, Map<String, Object>> parseClassTaskParameters(@NotNull PsiClass psiClass) {
        CreateTestDialog createTestDialog = new CreateTestDialog(psiClass, true);
        if (!createTestDialog.showAndGet()) {
            return new HashMap<>();
        }
        TestFrameworkEnum testFrameworkEnum = TestFrameworkEnum.getInstanceByValue(
            createTestDialog.getTestFramework());
        MockFrameworkEnum mockFrameworkEnum = MockFrameworkEnum.getInstanceByValue(
            createTestDialog.getMockFramework());
        DependencyUtil.addDependency(psiClass, testFrameworkEnum, mockFrameworkEnum);
        // A LinkedHashMap keeps the dialog's method order when callers iterate. The keys are the
        // PsiMethod instances from the dialog.
        Map<PsiMethod, Map<String, Object>> map = new LinkedHashMap<>();
        createTestDialog.getSelectedMethod().forEach(psiMethod -> {
            ContextInfo contextInfo = parseContext(psiMethod, testFrameworkEnum, mockFrameworkEnum);
            String json = Constant.GSON.toJson(contextInfo);
            Map<String, Object> taskParameters = Constant.GSON.fromJson(json, HashMap.class);
            map.put(psiMethod, taskParameters);
        });
        return map;

    }

    /**
     * 根据PsiMethod生成ContextInfo
     *
     * @param psiMethod 目标方法
     * @param testFrameworkEnum 测试框架，选择后get的
     * @param mockFrameworkEnum 模拟框架，选择后get的
     * @return 按照ut-core所需的格式封装ContextInfo
     */
    public static ContextInfo parseContext(@NotNull PsiMethod psiMethod, TestFrameworkEnum testFrameworkEnum,
        MockFrameworkEnum mockFrameworkEnum) {
        return parseContext(psiMethod, testFrameworkEnum, mockFrameworkEnum, PRE_PROCESSORS);
    }

    /**
     * 根据PsiMethod生成contextInfo
     *
     * @param psiMethod 目标方法
     * @param testFrameworkEnum 测试框架，选择后get
     * @param mockFrameworkEnum 模拟框架，选择后get
     * @param processors 自定义PreProcess
     * @return java版本的contextInfo
     */
    public static ContextInfo parseContext(@NotNull PsiMethod psiMethod, TestFrameworkEnum testFrameworkEnum,
        MockFrameworkEnum mockFrameworkEnum, List<Class<? extends PreProcessor>> processors) {
        // Any exception from a processor or a later setter is logged, and the partly filled
        // ContextInfo is still returned, so callers get no failure signal.
        ContextInfo contextInfo = new ContextInfo();
        try {
            List<Object> initArgs = List.of(contextInfo, psiMethod, testFrameworkEnum, mockFrameworkEnum);
            DebugUtil.setDebug(false);
            // Each class is built through CommonUtil.getInstance with
            // PreProcessor.CONSTRUCTOR_CLASSES and the four initArgs, in that order. A class that
            // cannot be built yields an empty Optional and is skipped, and the rest still run. The
            // whole chain runs with slow operations allowed.
            SlowOperations.allowSlowOperations((ThrowableRunnable<RuntimeException>) () -> processors.stream()
                .map(clazz -> CommonUtil.getInstance(clazz, PreProcessor.CONSTRUCTOR_CLASSES, initArgs))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEach(BasePreProcessor::readActionParse));

            contextInfo.setTestFramework(testFrameworkEnum.getValue());
            contextInfo.setMockFramework(mockFrameworkEnum.getValue());
            // The method text is read inside a read action, which is required for PSI access
            // outside one.
            contextInfo.setCode(ReadAction.compute(psiMethod::getText));
            contextInfo.setLanguage(Language.JAVA.getValue());
            // The scene is chosen from the frameworks and from the static and private callee lists
            // that the processors filled in, so it has to follow the processor chain.
            UTScene utScene = UTScene.getScene(Language.JAVA, testFrameworkEnum, mockFrameworkEnum,
                contextInfo.getStaticCallees(),
                contextInfo.getPrivateCallees(), true);
            contextInfo.setUtScene(utScene.name());
            // useRag is true only when the setting is exactly "enabled".
            contextInfo.setUseRag("enabled".equals(UTBotSettingsState.getInstance().getUseRAG()));
            contextInfo.setIde(IdeNameEnum.IDEA.getName());
        } catch (Exception e) {
            LogUtil.error("parseContext error", e);
        }

        return contextInfo;
    }

    /**
     * 根据PsiMethod和分支策略生成ContextInfo
     *
     * @param psiMethod 目标方法
     * @param testFrameworkEnum 测试框架，选择后get的
     * @param mockFrameworkEnum 模拟框架，选择后get的
     * @param branchStrategyEnum 分支策略
     * @return 按照ut-core所需的格式封装ContextInfo
     */
    public static ContextInfo parseContext(@NotNull PsiMethod psiMethod, TestFrameworkEnum testFrameworkEnum,
        MockFrameworkEnum mockFrameworkEnum, BranchStrategyEnum branchStrategyEnum) {
        // This overload has no try/catch, so a failing processor or coverage lookup throws to the
        // caller instead of returning a partial context.
        ContextInfo contextInfo = new ContextInfo();
        List<Object> initArgs = List.of(contextInfo, psiMethod, testFrameworkEnum, mockFrameworkEnum);
        DebugUtil.setDebug(false);
        PsiFile file = psiMethod.getContainingFile();
        // The covered lines are read from the method's file before any processor runs. They are
        // used only for the INCREMENTAL filtering below.
        List<Integer> coveredLineNums = CoverageUtil.getCoveredLineNums(file);
        // The branch processor runs last, on a copy of the shared PRE_PROCESSORS, which keeps its
        // registered chain for the other parseContext calls. Adding it for both ALL
        // and INCREMENTAL means the two strategies collect the same branches. They differ only in
        // the filtering done afterwards.
        List<Class<? extends PreProcessor>> processors = new ArrayList<>(PRE_PROCESSORS);
        if (branchStrategyEnum == BranchStrategyEnum.ALL) {
            processors.add(SourceMethodBranchProcessor.class);
        } else if (branchStrategyEnum == BranchStrategyEnum.INCREMENTAL) {
            processors.add(SourceMethodBranchProcessor.class);
        }
        processors.stream()
            .map(clazz -> CommonUtil.getInstance(clazz, PreProcessor.CONSTRUCTOR_CLASSES, initArgs))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .forEach(BasePreProcessor::readActionParse);
        // Only INCREMENTAL filters branches. ALL keeps every branch the processor collected.
        if (branchStrategyEnum == BranchStrategyEnum.INCREMENTAL) {
            removeCoveredBranches(contextInfo, coveredLineNums);
        }
        contextInfo.setTestFramework(testFrameworkEnum.getValue());
        contextInfo.setMockFramework(mockFrameworkEnum.getValue());
        contextInfo.setCode(psiMethod.getText());
        contextInfo.setLanguage(Language.JAVA.getValue());
        UTScene utScene = UTScene.getScene(Language.JAVA, testFrameworkEnum, mockFrameworkEnum,
            contextInfo.getStaticCallees(),
            contextInfo.getPrivateCallees(), true);
        contextInfo.setUtScene(utScene.name());
        contextInfo.setUseRag("enabled".equals(UTBotSettingsState.getInstance().getUseRAG()));
        contextInfo.setIde(IdeNameEnum.IDEA.getName());
        return contextInfo;
    }

    private static void removeCoveredBranches(ContextInfo contextInfo, List<Integer> coveredLineNums) {
        List<BranchInfo> branchInfos = contextInfo.getBranchInfos();
        List<BranchInfo> coveredBranch = new ArrayList<>();
        branchInfos.stream().filter(branchInfo -> {
            String instruct = branchInfo.getSourceMethodBranchInstruct();
            // For a multi-line instruction, only its final line decides whether the branch can be
            // removed.
            String[] split = instruct.split("\n");
            String lastInstruct = split[split.length - 1];
            return !lastInstruct.startsWith("! (");
        }).filter(branchInfo -> coveredLineNums.contains(branchInfo.getLineNumber()))
            .filter(branchInfo -> coveredLineNums.contains(branchInfo.getLineNumber() + 1))
            .forEach(coveredBranch::add);
        branchInfos.removeAll(coveredBranch);
    }

    /**
     * 获取psiMethod的方法签名
     *
     * @param psiMethod 方法信息
     * @return 方法签名
     */
    public static String getMethodSignature(PsiMethod psiMethod) {
        // With a body, the signature is the text before the first occurrence of the body's text,
        // trimmed, with ";" added. For example, "int f(int a) { return a; }" gives "int f(int
        // a);". Null text, or body text that cannot be found, gives an empty string.
        String text = psiMethod.getText();
        if (text == null) {
            return "";
        }
        final PsiCodeBlock body = psiMethod.getBody();
        final PsiClass psiClass = psiMethod.getContainingClass();
        if (body != null) {
            final String bodyText = body.getText();
            final int index = text.indexOf(bodyText);
            if (index < 0) {
                return "";
            }
            text = text.substring(0, index);
            text = text.trim() + ";";
        } else if (psiClass != null && !ReadAction.compute(psiClass::isInterface) && !ReadAction.compute(
            () -> psiMethod.hasModifierProperty("abstract")) &&
            !ReadAction.compute(() -> psiMethod.hasModifierProperty("default"))) {
            // A method with no body in a non-interface class that is neither abstract nor default,
            // such as a native method, is rebuilt as "public name(params);" without a return type
            // or comment stripping. Abstract and interface methods keep their full text and
            // continue below.
            return "public " + ReadAction.compute(psiMethod::getName) +
                ReadAction.compute(psiMethod::getParameterList).getText() + ";";
        }
        PsiElement firstChild = ReadAction.compute(psiMethod::getFirstChild);
        // Leading comments are children of the method. Each one is removed by cutting the text
        // after its first occurrence, and this runs after the body was cut away.
        while (firstChild instanceof PsiComment) {
            // 去掉方法开头的注释
            final String firstChildText = ReadAction.compute(firstChild::getText);
            text = text.substring(text.indexOf(firstChildText) + firstChildText.length());
            text = text.trim();
            // Two sibling steps move past the comment and the element right after it, so the next
            // comment is reached when each comment is followed by one whitespace element.
            firstChild = ReadAction.compute(firstChild::getNextSibling).getNextSibling();
        }
        return text;
    }

    /**
     * 获取psiField的声明
     *
     * @param psiField 字段信息
     * @return 字段声明
     */
    public static String getFieldDeclaration(PsiField psiField) {
        // Uses the same leading-comment stripping as getMethodSignature but without read actions.
        // For example, "// id\nprivate int id = 0;" becomes "private int id = 0;".
        String text = psiField.getText();
        PsiElement firstChild = psiField.getFirstChild();
        while (firstChild instanceof PsiComment) {
            // 去掉字段开头的注释
            final String firstChildText = firstChild.getText();

            text = text.substring(text.indexOf(firstChildText) + firstChildText.length());
            text = text.trim();
            firstChild = firstChild.getNextSibling().getNextSibling();
        }
        return text;
    }

    /**
     * for parameters.static_callees
     *
     * @param psiMethod 目标方法
     * @return 静态调用, 形如：List<BaseAction.query>
     */
    public static List<String> parseStaticCallees(@NotNull PsiMethod psiMethod) {
        // Adds one "ClassName.method" per static call site that resolves to a method of a non-JDK
        // class, in PSI tree order. Duplicates are kept. Calls inside lambdas and nested classes
        // count too, because the whole subtree is searched.
        return PsiTreeUtil.findChildrenOfType(psiMethod, PsiMethodCallExpression.class)
            .stream()
            .map(PsiCall::resolveMethod)
            .filter(Objects::nonNull)
            .filter(method -> method.hasModifierProperty("static"))
            .filter(method -> method.getContainingClass() != null)
            .filter(method -> !PsiClassUtil.isJdkClass(method.getContainingClass()))
            .map(method -> method.getContainingClass().getName() + '.' + method.getName())
            .collect(Collectors.toList());
    }

    /**
     * for parameters.private_callees
     *
     * @param psiMethod 目标方法
     * @return 私有调用, 形如：List<getOwnerFromMember>
     */
    public static List<String> parsePrivateCallees(@NotNull PsiMethod psiMethod) {
        // Returns the simple name of every call that resolves to a private method, once per call
        // site, whatever class declares it. Constructor calls are not included because only method
        // call expressions are searched.
        return PsiTreeUtil.findChildrenOfType(psiMethod, PsiMethodCallExpression.class)
            .stream()
            .map(PsiCall::resolveMethod)
            .filter(Objects::nonNull)
            .filter(method -> method.hasModifierProperty("private"))
            .map(PsiMethod::getName)
            .collect(Collectors.toList());
    }

    /**
     * 获取公共化方法信息
     *
     * @param psiMethod 方法
     * @return 公共化方法信息
     */
    public static Map<String, Object> parseMethod(@NotNull PsiMethod psiMethod) {
        // The map holds methodName, package, className, modifiers, returnType, parameters and
        // signature. className and package fall back to "" when there is no containing class or
        // the file is not a Java file.
        Map<String, Object> map = new HashMap<>();
        map.put("methodName", psiMethod.getName());
        String className =
            psiMethod.getContainingClass() == null ? "" : psiMethod.getContainingClass().getName();
        PsiFile file = psiMethod.getContainingFile();
        String pkg =
            file instanceof PsiJavaFile ? ((PsiJavaFile) file).getPackageName() : "";
        map.put("package", pkg);
        map.put("className", className);
        // Only these four modifiers are checked. For example, a "public static final" method
        // yields ["public", "static"].
        List<String> modifiers = Arrays.asList("public", "protected", "private", "static");
        List<String> presentModifiers = modifiers.stream()
            .filter(psiMethod::hasModifierProperty)
            .collect(Collectors.toList());
        map.put("modifiers", presentModifiers);
        // Constructors have no return type, so they get "".
        String returnType =
            psiMethod.getReturnType() == null ? "" : psiMethod.getReturnType().getPresentableText();
        map.put("returnType", returnType);
        String parameters = psiMethod.getParameterList().getText();
        map.put("parameters", parameters);
        String signature = parseMethodSignature(psiMethod);
        map.put("signature", signature);
        return map;
    }

    /**
     * 获取方法签名
     *
     * @param psiMethod 方法
     * @return 方法签名
     */
    public static String parseMethodSignature(@NotNull PsiMethod psiMethod) {
        // The modifier-list text includes annotations exactly as written. For example, "@Override
        // public" with "String toString()" gives "@Override public String toString()". A
        // package-private constructor yields a leading space before the name.
        String modifiers = psiMethod.getModifierList().getText();
        String returnType =
            psiMethod.getReturnType() == null ? "" : psiMethod.getReturnType().getPresentableText();
        String parameters = psiMethod.getParameterList().getText();
        if (StringUtils.isBlank(returnType)) {
            return modifiers + " " + psiMethod.getName() + parameters;
        }
        return modifiers + " " + returnType + " " + psiMethod.getName() + parameters;
    }

    /**
     * 根据测试代码文件获取源代码文件
     *
     * @param testFile 测试代码文件
     * @return 源代码文件
     */
    public static Optional<PsiFile> parseSourceFile(PsiFile testFile) {
        // The source file is that of the class whose type is held by a field with an annotation
        // containing "InjectMocks". findAny takes one match when several exist. Fields of
        // primitive, array or unresolved types are skipped.
        if (!(testFile instanceof PsiJavaFile)) {
            return Optional.empty();
        }
        return PsiClassUtil.getMainClass(testFile)
            .flatMap(testClass -> Stream.of(testClass.getFields())
                .filter(field -> Stream.of(field.getAnnotations()).anyMatch(
                    psiAnnotation -> psiAnnotation.getText().contains("InjectMocks")))
                .map(PsiField::getType)
                .filter(psiType -> psiType instanceof PsiClassType)
                .map(psiType -> ((PsiClassType) psiType).resolve())
                .filter(Objects::nonNull)
                .map(PsiClass::getContainingFile)
                .findAny());
    }

    /**
     * 获取只保留包含错误行的测试方法的测试代码
     *
     * @param testFile       测试文件
     * @param errorLineNums 错误行
     * @return 删除其他测试方法后的测试代码
     */
    public static Optional<String> parseTestCodeWithError(PsiFile testFile, List<Integer> errorLineNums) {
        if (!(testFile instanceof PsiJavaFile)) {
            return Optional.empty();
        }
        Project project = testFile.getProject();
        // A file with no document gives Optional.empty.
        com.intellij.openapi.editor.Document document = PsiDocumentManager.getInstance(project).getDocument(testFile);
        if (document == null) {
            return Optional.empty();
        }
        // Deletions are applied to psiFile, the file FileUtil.getPsiFile builds from the test
        // text, and its text is what gets returned.
        PsiFile psiFile = FileUtil.getPsiFile(testFile.getText(), project);
        List<PsiMethod> psiMethods = new ArrayList<>();
        PsiClassUtil.getMainClass(psiFile)
            .ifPresent(psiClass -> Stream.of(psiClass.getMethods())
                .filter(PsiMethodUtil::isTest)
                .filter(
                    psiMethod -> {
                        int startLineNumber = CommonPsiUtil.getStartLineNum(psiMethod);
                        int endLineNumber = CommonPsiUtil.getEndLineNum(psiMethod);

                        return errorLineNums.stream()
                            .noneMatch(
                                lineNum -> startLineNumber <= lineNum && lineNum <= endLineNumber);
                    })
                .forEach(psiMethods::add));
        // 在写操作中删除psiMethods
        WriteCommandAction.runWriteCommandAction(
            project,
            () -> psiMethods.forEach(PsiElement::delete));
        return Optional.ofNullable(psiFile.getText());
    }

    /**
     * 获取只保留错误测试方法的测试代码
     *
     * @param testFile 测试文件
     * @param errorMethods 错误的方法信息
     * @return 删除其他测试方法后的测试代码
     */
    public static Optional<String> parseTestCodeWithErrors(PsiFile testFile, List<PsiMethod> errorMethods) {
        if (!(testFile instanceof PsiJavaFile)) {
            return Optional.empty();
        }
        Project project = testFile.getProject();
        // Building the file and, below, matching methods run in read actions. The deletions then
        // run in a separate write command, so the methods to delete are collected first and the
        // method array is not changed while it is being iterated.
        PsiFile psiFile = ReadAction.compute(() -> FileUtil.getPsiFile(testFile.getText(), project));
        List<PsiMethod> psiMethods = new ArrayList<>();

        ReadAction.run(() -> {
            // Methods are matched by the signature string from getMethodSignature, so a test
            // method stays only if its text matches an error method's. Leading comments are
            // ignored, but any spacing difference inside the signature causes a mismatch. With an
            // empty list every test method is deleted.
            List<String> errorSignatures = errorMethods.stream()
                .map(PreProcessUtil::getMethodSignature)
                .collect(Collectors.toList());
            PsiClassUtil.getMainClass(psiFile)
                .ifPresent(psiClass -> Stream.of(psiClass.getMethods())
                    .filter(PsiMethodUtil::isTest)
                    .filter(
                        psiMethod -> !errorSignatures.contains(getMethodSignature(psiMethod)))
                    .forEach(psiMethods::add));
        });

        // 在写操作中删除psiMethods
        WriteCommandAction.runWriteCommandAction(
            project,
            () -> psiMethods.forEach(PsiElement::delete));
        return Optional.ofNullable(psiFile.getText());
    }

    /**
     * get selected methods from select directory
     *
     * @param directory 目标文件夹
     * @return list of methods
     */
    public static List<Map<PsiMethod, Map<String, Object>>> getSelectedMethods(PsiDirectory directory) {
        // Returns one single-entry map per selected method, mapping it to its class's config map.
        // All methods of a class share one configs instance. If the dialog is cancelled, an empty
        // list is returned.
        List<Map<PsiMethod, Map<String, Object>>> dirMethodsInfo = new ArrayList<>();
        Project project = directory.getProject();

        List<VirtualFile> testSourceVFs = FileUtil.getTestSourcesVf(directory);
        List<PsiFile> allTestPsiFiles = FileUtil.getAllPsiFile(testSourceVFs, directory.getProject());
        List<PsiClass> allClasses = CheckUtil.getPsiClasses(directory, allTestPsiFiles);

        List<String> testSources = testSourceVFs.stream()
            .map(VirtualFile::getCanonicalPath)
            .collect(Collectors.toList());
        List<PsiClass> covered =
            allClasses.stream().filter(
                psiClass -> PsiClassUtil.hasTestFile(psiClass, testSources)).collect(Collectors.toList());
        // uncovered holds the classes for which PsiClassUtil.hasTestFile finds no test file under
        // any of the test source paths.
        List<PsiClass> uncovered = new ArrayList<>(CollectionUtils.subtract(allClasses, covered));

        // 打开类级别选中框
        ClassSelectDialog classSelectDialog =
            new ClassSelectDialog(project, allClasses, uncovered, true);
        if (!classSelectDialog.showAndGet()) {
            return dirMethodsInfo;
        }

        List<PsiClass> selectedClasses = classSelectDialog.getSelectedClasses();
        for (PsiClass psiClass : selectedClasses) {
            GenerateTestsModel model =
                classSelectDialog.getConfigMap().get(psiClass);
            // A selected class with no entry in the dialog's config map is skipped, so none of its
            // methods are returned.
            if (model == null) {
                continue;
            }
            TestFrameworkEnum testFrameworkEnum = model.getTestFramework();
            MockFrameworkEnum mockFrameworkEnum = model.getMockFramework();
            Map<String, Object> configs = new HashMap<>();
            configs.put("test_framework", testFrameworkEnum);
            configs.put("mock_framework", mockFrameworkEnum);
            // test_FilePath is present only when the class's test file exists on disk. The values
            // in configs are enum objects and a File, not strings.
            Optional<File> testFile = FileUtil.getTestFile(psiClass).filter(File::exists);
            testFile.ifPresent(file -> configs.put("test_FilePath", file));

            for (PsiMethod psiMethod : model.getSelectedMethods()) {
                Map<PsiMethod, Map<String, Object>> dirMethodInfo = new HashMap<>();
                dirMethodInfo.put(psiMethod, configs);
                dirMethodsInfo.add(dirMethodInfo);
            }
        }

        return dirMethodsInfo;
    }
}
