/*
 * Builds the parameter maps sent with each agent task for generating and fixing unit tests in an
 * IntelliJ project. setValueMap copies known keys from an incoming JSON message into valueMap.
 * When the message has a dtMessage, it also stores the source file, main class and matching public
 * method in the project's WorkFlowContext. setTaskParameters then reads valueMap and that context
 * to fill taskParameters, picking the V1 or V2 builder by workflow version; each builder adds
 * entries for the current stage (generation, fixing, review, mutation, incremental generation or
 * report). The context is the shared state: its stage, source method, test file, XML text, error
 * message and cached next-task map decide which branch runs, so the source method must be set
 * before setTaskParameters for method-dependent entries to appear.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.IdeNameEnum;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.bean.UTFixErrorsMsg;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.MapUtil;
import com.huawei.utcore.common.utils.ProcessUtil;
import com.huawei.utcore.java.agent.bean.DTMockTraceTemplate;
import com.huawei.utcore.java.agent.bean.Stage;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.bean.WorkFlowVersion;
import com.huawei.utcore.java.agent.constant.Constant;
import com.huawei.utcore.java.agent.parser.XmlParser;
import com.huawei.utcore.java.agent.parser.generate.GenerateXmlParser;
import com.huawei.utcore.java.agent.tool.ListFilesTool;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * AgentPreProcessUtil
 */
public class AgentPreProcessUtil {
    /**
     * 填充valueMap
     * 
     * @param valueMap 字段集合
     * @param jsonObjectMessage json对象
     * @param project 项目
     */
    public static void setValueMap(Map<String, Object> valueMap, JSONObject jsonObjectMessage, Project project) {
        // Each optional key is copied only when present, so a key missing from the message leaves
        // any earlier valueMap entry in place instead of overwriting it with null.
        if (jsonObjectMessage.containsKey("contexts")) {
            valueMap.put("contexts", jsonObjectMessage.get("contexts"));
        }
        if (jsonObjectMessage.containsKey("fixTime")) {
            valueMap.put("fixTime", jsonObjectMessage.get("fixTime"));
        }
        if (jsonObjectMessage.containsKey("testFileContent")) {
            valueMap.put("testFileContent", jsonObjectMessage.get("testFileContent"));
        }
        if (jsonObjectMessage.containsKey("errorMsg")) {
            valueMap.put("errorMsg", jsonObjectMessage.get("errorMsg"));
        }
        if (jsonObjectMessage.containsKey("oriTestFileContent")) {
            valueMap.put("oriTestFileContent",
                jsonObjectMessage.get("oriTestFileContent"));
        }
        // Only the presence of menuTask matters: whatever value arrives, valueMap records the
        // fixed task name dt-generate.
        if (jsonObjectMessage.containsKey("menuTask")) {
            valueMap.put("menuTask", "dt-generate");
        }
        if (jsonObjectMessage.containsKey("filePath")) {
            valueMap.put("filePath", jsonObjectMessage.get("filePath"));
        }
        if (jsonObjectMessage.containsKey("dtDotParam")) {
            valueMap.put("dtDotParam", jsonObjectMessage.get("dtDotParam"));
        }
        if (jsonObjectMessage.containsKey("cropTestFileContent")) {
            // Unlike the neighbouring keys, this value is stored as a string via getString, not as
            // the raw JSON value.
            valueMap.put("cropTestFileContent",
                jsonObjectMessage.getString("cropTestFileContent"));
        }
        // Without a dtMessage the WorkFlowContext is not touched, so the source file, class and
        // method from an earlier message stay in effect.
        if (!jsonObjectMessage.containsKey("dtMessage")) {
            return;
        }
        // The context returned for this project is shared with setTaskParameters and the stage
        // builders below, which read the source file, class and method stored here.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        JSONObject dtMessage = jsonObjectMessage.getJSONObject("dtMessage");
        valueMap.put("dtMessage", dtMessage);
        if (dtMessage.containsKey("filePath")) {
            String filePath = dtMessage.getString("filePath");
            PsiFile psiFile = null;
            // psiFile stays null when the path is empty or nothing exists at that path on disk,
            // and that null is still passed to setSourceFile and getMainClass.
            if (StringUtils.isNotEmpty(filePath) && new File(filePath).exists()) {
                psiFile = FileUtils.getPsiFile(filePath, project);
            }
            workFlowContext.setSourceFile(psiFile);
            // This call names the utils-package PsiClassUtil in full, while the unqualified
            // PsiClassUtil used below resolves to the class of that name in this package; the
            // source class is set only if getMainClass yields one.
            com.huawei.utcore.java.utils.PsiClassUtil.getMainClass(psiFile).ifPresent(workFlowContext::setSourceClass);
            // A filePath inside dtMessage replaces any top-level filePath copied into valueMap
            // earlier.
            valueMap.put("filePath", filePath);
        }
        if (dtMessage.containsKey("methodName")) {
            valueMap.put("methodName", dtMessage.getString("methodName"));
        }
        if (dtMessage.containsKey("paramTypes")) {
            valueMap.put("paramTypes", dtMessage.getString("paramTypes"));
        }
        // Picks a public method of the source class whose name equals methodName and whose
        // parameter string, built by AgentPreProcessSubUtil.getParameterListString, equals
        // paramTypes character for character, so two overloads of the same name are told apart
        // only by that string. If no class is set or no method matches, setSourceMethod is never
        // called and the previous method stays.
        Optional.ofNullable(workFlowContext.getSourceClass())
            .flatMap(psiClass -> PsiClassUtil.collectPublicMethods(psiClass).stream()
                .filter(psiMethod -> dtMessage.containsKey("methodName"))
                .filter(psiMethod -> dtMessage.getString("methodName").equals(psiMethod.getName())).
                filter(psiMethod -> {
                    String parameterListString = AgentPreProcessSubUtil.
                        getParameterListString(PsiMethodUtil.getMethodParameters(psiMethod));
                    return dtMessage.getString("paramTypes").equals(parameterListString);
                }).findAny())
            .ifPresent(workFlowContext::setSourceMethod);
        // These flags are stored as strings; setTaskParametersV1 later forwards needPlan as
        // need_plan.
        if (dtMessage.containsKey("needPlan")) {
            valueMap.put("needPlan", dtMessage.getString("needPlan"));
        }
        if (dtMessage.containsKey("crossMock")) {
            valueMap.put("crossMock", dtMessage.getString("crossMock"));
        }
        if (dtMessage.containsKey("testFramework")) {
            valueMap.put("testFramework", dtMessage.getString("testFramework"));
        }
        if (dtMessage.containsKey("mockFramework")) {
            valueMap.put("mockFramework", dtMessage.getString("mockFramework"));
        }
    }

    /**
     * 设置任务参数，根据工作流版本区分
     * 
     * @param taskParameters 任务参数集合
     * @param valueMap 字段集合
     * @param project 项目
     */
    public static void setTaskParameters(Map<String, Object> taskParameters, Map<String, Object> valueMap,
        Project project) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        WorkFlowVersion workFlowVersion = workFlowContext.getWorkFlowVersion();
        // A null version is treated as V1. Any version other than V1 or V2 leaves taskParameters
        // unchanged and also skips error-type parsing, which in both handled branches runs only
        // after the builder has filled the map.
        if (workFlowVersion == null || workFlowVersion == WorkFlowVersion.V1) {
            setTaskParametersV1(taskParameters, valueMap, project);
            ErrorParserUtil.parseAndAddErrorType(taskParameters);
        } else if (workFlowVersion == WorkFlowVersion.V2) {
            setTaskParametersV2(taskParameters, project);
            ErrorParserUtil.parseAndAddErrorType(taskParameters);
        }
    }

    /**
     * 设置任务参数，v2工作流版本
     * 
     * @param taskParameters 任务参数集合
     * @param project 项目对象
     */
    private static void setTaskParametersV2(Map<String, Object> taskParameters, Project project) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        PsiMethod sourceMethod = workFlowContext.getSourceMethod();
        // With no resolved source method the V2 map gets none of its entries, not even jdk_version
        // or language.
        if (sourceMethod == null) {
            return;
        }
        // 设置环境通用参数
        String jdkVersion = ReadAction.compute(() -> EnvUtil.getJdkVersion(project));
        taskParameters.put("jdk_version", jdkVersion);
        taskParameters.put("language", "Java");

        // 设置测试框架, mock框架
        taskParameters.put("test_framework", workFlowContext.getTestFramework());
        taskParameters.put("mock_framework", workFlowContext.getMockFramework());
        PsiClass sourceClass = ReadAction.compute(sourceMethod::getContainingClass);
        // If getCanonicalPath throws, the lambda returns null, which Optional.map turns into an
        // empty Optional; test_file_path and the context's test file path are then left unset.
        com.huawei.utcore.java.utils.FileUtil.getTestFile(sourceClass).map(file -> {
            try {
                return file.getCanonicalPath();
            } catch (IOException e) {
                return null;
            }
        }).ifPresent(testFilePath -> {
            taskParameters.put("test_file_path", testFilePath);
            workFlowContext.setTestFilePath(testFilePath);
        });
        Stage stage = workFlowContext.getStage();
        // Only GENERATE and FIX add stage entries here; any other stage sends just the
        // environment, framework and test path entries.
        if (stage == Stage.GENERATE) {
            // 设置工程路径
            taskParameters.put("project_path", project.getBasePath());
            // 单元测试生成 + 继续生成任务参数
            LogUtil.info("in_parseGlobalTaskParameters");
            // The returned map is the one obtained from context.getNextTaskParameters(), so it is
            // copied into taskParameters first and cleared afterwards; clearing empties that map
            // so parseGlobalTaskParameters does not find it non-empty and resend the same entries
            // next round.
            Map<String, Object> globalTaskParameters = parseGlobalTaskParameters(project);
            taskParameters.putAll(new HashMap<>(globalTaskParameters));
            globalTaskParameters.clear();
        } else if (stage == Stage.FIX) {
            LogUtil.info("in_parseNextTaskParameters");
            // parseNextTaskParameters may return the context's cached map, a fresh first-fix map
            // or the XML parse result; entries are copied before clear so taskParameters keeps
            // them while the source map is emptied.
            Map<String, Object> nextTaskParameters = parseNextTaskParameters(project);
            // 测试用例修正任务参数
            taskParameters.putAll(new HashMap<>(nextTaskParameters));
            // sub_task is written after putAll, so fix-code overrides any sub_task that came with
            // the parsed parameters.
            taskParameters.put("sub_task", "fix-code");
            nextTaskParameters.clear();
        }
        LogUtil.info("out_setTaskParametersV2: {}", taskParameters);
    }

    /**
     * 设置全局任务参数（除去修复任务参数等）
     * 
     * @param project 项目
     * @return 全局任务参数
     */
    private static Map<String, Object> parseGlobalTaskParameters(Project project) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        Map<String, Object> nextTaskParameters = context.getNextTaskParameters();
        // Leftover parameters from a fix round are discarded so a generation round never resends
        // fix-code inputs.
        if ("fix-code".equals(nextTaskParameters.get("sub_task"))) {
            nextTaskParameters.clear();
        } 
        // A non-empty cached map is returned untouched; the branches below run only when it is
        // empty, and they fill that same map.
        if (!nextTaskParameters.isEmpty()) {
            return nextTaskParameters;
        } 
        PsiMethod sourceMethod = context.getSourceMethod();
        // 生成任务的XML文本
        String xmlText = context.getGenXmlText();
        Map<String, Object> fixResult = context.getFixResult();
        Map<String, Object> coverageResult = context.getCoverageResult();
        // Sources are tried in a fixed priority: a pending fix result, then a coverage result,
        // then the first generation round when no XML has been received, otherwise the XML of the
        // last generation answer. Fix and coverage results are cleared after copying, so each is
        // consumed exactly once.
        if (!fixResult.isEmpty()) {
            // Fix后生成的用例解析json返回结果
            // 设置测试文件路径
            fixResult.put("test_file_path", context.getTestFilePath());
            // 设置测试用例代码
            fixResult.put("test_code", ReadAction.compute(() -> context.getTestFile().getText()));
            nextTaskParameters.putAll(new HashMap<>(fixResult));
            fixResult.clear();
        } else if (!coverageResult.isEmpty()) {
            // Increase 生成的用例解析json返回结果
            nextTaskParameters.putAll(new HashMap<>(coverageResult));
            coverageResult.clear();
        } else if (StringUtils.isBlank(xmlText)) {
            // 未解析过，用例生成第一个任务参数
            nextTaskParameters.put("source_method_code",
                    ContentUtil.addLineNumberToMethod(sourceMethod, context.getSourceFile()));
            // 设置目录树展示
            String filesListStr = ListFilesTool.getFilesListStr(project.getBasePath(), false, 200);
            nextTaskParameters.put("file_list", filesListStr);
            // 计算相对于工程根目录的源文件路径
            String sourceFilePath = context.getSourceFile().getVirtualFile().getCanonicalPath();
            if (StringUtils.isNotBlank(sourceFilePath)) {
                // The project root plus a slash is stripped by plain text replacement; for base
                // path /ws/proj and source /ws/proj/src/A.java this gives src/A.java, while a file
                // outside the root keeps its full path.
                String relativeSourceFilePath = sourceFilePath.replace(project.getBasePath() + "/", "");
                nextTaskParameters.put("relative_source_file_path", relativeSourceFilePath);
            }
        } else {
            // 已经解析过XML，用例生成后面的任务参数
            GenerateXmlParser xmlParser = new GenerateXmlParser(xmlText, sourceMethod);
            // update_plan is read from the parser after parse() has run and is stored next to the
            // parsed entries.
            Map<String, Object> parsedParameters = xmlParser.parse();
            parsedParameters.put("update_plan", xmlParser.getUpdatePlan());
            nextTaskParameters.putAll(parsedParameters);
        }
        return nextTaskParameters;
    }

    /**
     * Builds the V1 map in four layers: method-dependent entries when a source method is known,
     * then entries every message carries, then stage-specific entries, and finally the agent
     * rules.
     */
    private static void setTaskParametersV1(Map<String, Object> taskParameters, Map<String, Object> valueMap,
        Project project) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        DTLogUtils.printTimeLog("enter setTaskParameters");
        Object reAnswer = valueMap.get("reAnswer");
        // Only a Boolean true stops the build, returning before anything is written so
        // taskParameters stay as the caller passed them; a string "true" or any other value does
        // not.
        if (reAnswer instanceof Boolean && (boolean) reAnswer) {
            return;
        }

        // 如果contexts字段存在，则放到任务参数
        if (valueMap.get("contexts") != null) {
            taskParameters.put("contexts", valueMap.get("contexts"));
        }

        // paramTypes defaults to an empty string, and this same object is what
        // parameters_definitions_str receives further down.
        Object paramTypesObj = valueMap.getOrDefault("paramTypes", "");
        PsiMethod sourceMethod = workFlowContext.getSourceMethod();
        Stage stage = workFlowContext.getStage();

        // 方法信息
        if (sourceMethod != null) {
            // 测试框架信息
            AgentPreProcessSubUtil.setFramework(taskParameters, valueMap, sourceMethod);
            // 生成计划、 测试用例生成阶段的任务参数
            parsePlanAndGenCodeTaskParameters(taskParameters, sourceMethod);

            // parsePlanAndGenCodeTaskParameters reads the stage before this switch, so a DESIGN
            // stage still gets plan and context entries this round and then moves to GENERATE for
            // the rounds that follow.
            if (workFlowContext.getStage() == Stage.DESIGN) {
                // 设计 -> 生成
                workFlowContext.setStage(Stage.GENERATE);
            }

            // 设置Gts Mock
            DTMockTraceTemplate gtsUtTemplate = MockTraceBuilder.getUtTemplate(sourceMethod);
            // CollectionUtils.isEmpty treats a null trace like an empty one, so gts_mock_trace is
            // always present, as an empty string when there is no trace.
            if (!CollectionUtils.isEmpty(gtsUtTemplate.getMockTrace())) {
                taskParameters.put("gts_mock_trace", gtsUtTemplate.getMockTrace().toString());
            } else {
                taskParameters.put("gts_mock_trace", "");
            }

            // 方法参数字段定义信息
            JSONObject returnClassTypes = PsiMethodUtil.parseParametersFieldsListV1(sourceMethod);

            // 设置前后文件信息
            AgentPreProcessSubUtil.setFileContent(valueMap, sourceMethod, project, taskParameters, returnClassTypes);

            // 方法参数字段最终定义信息
            String methodParametersFieldList = returnClassTypes.isEmpty() ? "" 
            : returnClassTypes.toJSONString();
            taskParameters.put("method_parameters_field_list", methodParametersFieldList);

            String paramType = ""; // 参数类型
            // parameter_types is filled only when the key exists; otherwise it is an empty string.
            if (valueMap.containsKey("paramTypes")) {
                paramType = paramTypesObj.toString();
            }
            taskParameters.put("parameter_types", paramType);

            // 类名
            PsiClass psiClass = ReadAction.compute(sourceMethod::getContainingClass);
            String className = ReadAction.compute(psiClass::getName);
            taskParameters.put("cls", className);

            taskParameters.put("source_method_name",
                    valueMap.getOrDefault("methodName", ""));

            // 类构造方法信息
            String sourceClassConstructor = PsiMethodUtil.parseSourceClassConstructor(sourceMethod);
            taskParameters.put("source_class_constructors_str", sourceClassConstructor);

            taskParameters.put("file_path", valueMap.getOrDefault("filePath", ""));
            taskParameters.put("common_part_code", AgentPreProcessSubUtil.parseCommonPartCode(project));

            if (valueMap.containsKey("needPlan")) {
                taskParameters.put("need_plan", valueMap.get("needPlan"));
            }

        } else {
            // Without a source method these keys are still sent, mostly empty, so the task always
            // receives cls, source_method_name, source_class_constructors_str and file_path.
            taskParameters.put("cls", "");
            taskParameters.put("source_method_name", valueMap.getOrDefault("methodName", ""));
            taskParameters.put("source_class_constructors_str", "");
            taskParameters.put("file_path", "");
        }

        // A fixTime entry blanks file_path even when the source-method branch filled it above.
        if (valueMap.containsKey("fixTime")) {
            taskParameters.put("file_path", "");
        }

        taskParameters.put("parameters_definitions_str", paramTypesObj);

        String jdkVersion = ReadAction.compute(() -> EnvUtil.getJdkVersion(project));
        taskParameters.put("jdk_version", jdkVersion);

        // ori_test_file_content替换乱码
        String oriTestFileContent = MapUtil
            .getString(valueMap, "oriTestFileContent")
            .replace("\uFFFD\uFFFD", "");
        taskParameters.put("ori_test_file_content", oriTestFileContent);

        // fixed_test_file_content替换乱码
        String testFileContent = MapUtil
            .getString(valueMap, "testFileContent")
            .replace("\uFFFD\uFFFD", "");
        taskParameters.put("fixed_test_file_content", testFileContent);

        //修复阶段的任务参数
        taskParameters.put("error_msg", valueMap.getOrDefault("errorMsg", ""));

        taskParameters.put("fix_time",
            valueMap.getOrDefault("fixTime", ""));

        taskParameters.put("language", "Java");

        taskParameters.put("dtDotParam", valueMap.getOrDefault("dtDotParam", ""));
        // The fix-round limit is a fixed constant, independent of the fixTime value sent as
        // fix_time.
        taskParameters.put("max_fix_time", Constant.FIX_TIME);
        taskParameters.put("dtMessage", valueMap.getOrDefault("dtMessage", ""));

        taskParameters.put("ide", IdeNameEnum.IDEA.getName());

        String cropTestFileContent = MapUtil
            .getString(valueMap, "cropTestFileContent")
            .replace("\uFFFD\uFFFD", "");
        taskParameters.put("crop_test_file_content", cropTestFileContent);
        taskParameters.put("exist_document", false);
        // Date and year are taken at build time, formatted with the given patterns.
        taskParameters.put("current_date", CommonUtil.getTime("yyyy-MM-dd"));
        taskParameters.put("current_year", CommonUtil.getTime("yyyy"));
        // Stage entries are merged last, so keys they share with the common entries above, such as
        // error_msg or source_method_name, take the stage builder's value.
        if (stage == Stage.FIX) {
            // Only enhanced fix mode adds the fix-code inputs; plain fix mode sends an empty
            // sub_task.
            if (workFlowContext.isEnhancedFixMode()) {
                LogUtil.info("setTaskParameters_parseNextTaskParameters");
                Map<String, Object> nextTaskParameters = parseNextTaskParameters(project);
                taskParameters.putAll(new HashMap<>(nextTaskParameters));
                taskParameters.put("sub_task", "fix-code");
                nextTaskParameters.clear();
            } else {
                taskParameters.put("sub_task", "");
            }
        } else if (stage == Stage.REVIEW) {
            LogUtil.info("setTaskParameters_parseReviewTaskParameters");
            // The review map is merged without being cleared, unlike the enhanced fix branch.
            Map<String, Object> reviewTaskParameters = parseReviewTaskParameters(project);
            taskParameters.putAll(reviewTaskParameters);
        } else if (stage == Stage.MUTATION) {
            LogUtil.info("setTaskParameters_parseMutationTaskParameters");
            Map<String, Object> mutationTaskParameters = parseMutationTaskParameters(project);
            taskParameters.putAll(mutationTaskParameters);
        } else if (stage == Stage.INCR_GENERATE) {
            LogUtil.info("setTaskParameters_parseIncrTaskParameters");
            Map<String, Object> incrTaskParameters = parseIncrTaskParameters(project);
            taskParameters.putAll(incrTaskParameters);
        }  else if (stage == Stage.REPORT) {
            LogUtil.info("setTaskParameters_parseReportTaskParameters");
            taskParameters.putAll(parseReportTaskParameters(project));
        }
        // Agent rules are added after every other entry.
        ConfigUtil.addDTAgentRulesToTaskParameters(project, taskParameters);
        DTLogUtils.printTimeLog("exit setTaskParameters");
        LogUtil.info("taskParameters: " + taskParameters);
    }

    /**
     * 设置计划和测试用例生成任务参数
     *
     * @param taskParameters 任务参数
     * @param sourceMethod 源方法
     */
    private static void parsePlanAndGenCodeTaskParameters(Map<String, Object> taskParameters, PsiMethod sourceMethod) {
        Project project = sourceMethod.getProject();
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        Stage stage = workFlowContext.getStage();
        // 测试用例修正阶段、审查阶段、变异测试阶段、增量生成阶段不需要进行计划和生成
        if (stage == Stage.FIX || stage == Stage.REVIEW
                || stage == Stage.MUTATION || stage == Stage.INCR_GENERATE) {
            return;
        }
        // Framework names from the context are mapped to enums before the method context is
        // parsed; the resulting ContextInfo is flattened into a map and merged directly into
        // taskParameters, and local codebase entries are then added to the same map.
        String testFramework = workFlowContext.getTestFramework();
        String mockFramework = workFlowContext.getMockFramework();
        // 测试框架
        TestFrameworkEnum targetTestFramework = TestFrameworkEnum.getInstanceByValue(testFramework);
        // mock框架
        MockFrameworkEnum targetMockFramework = MockFrameworkEnum.getInstanceByValue(mockFramework);
        ContextInfo contextInfo = PreProcessUtil.parseContext(sourceMethod, targetTestFramework, targetMockFramework);
        Map<String, Object> contextMap = MapUtil.convert2Map(contextInfo);
        taskParameters.putAll(contextMap);
        // add localContext
        AgentPreProcessSubUtil.localCodebase(taskParameters, project);
    }

    /**
     * 增量生成任务参数
     * 
     * @param project 项目
     * @return 增量生成任务参数
     */
    private static Map<String, Object> parseIncrTaskParameters(Project project) {
        // Unlike parsePlanAndGenCodeTaskParameters, the frameworks here come from the dtMessage
        // stored in the context, not from its framework getters.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        JSONObject dtMessage = workFlowContext.getDtMessage();
        // 测试框架
        TestFrameworkEnum testFrameworkEnum 
            = TestFrameworkEnum.getInstanceByValue(dtMessage.getString("testFramework"));
        // mock框架
        MockFrameworkEnum mockFrameworkEnum 
            = MockFrameworkEnum.getInstanceByValue(dtMessage.getString("mockFramework"));
        ContextInfo contextInfo = PreProcessUtil.parseContext(workFlowContext.getSourceMethod(), 
                testFrameworkEnum, mockFrameworkEnum);
        Map<String, Object> taskParameters = MapUtil.convert2Map(contextInfo);
        // sub_task and the coverage entries are written after the context entries, so they
        // override any keys of the same name.
        taskParameters.put("sub_task", "increase-gen-code");
        taskParameters.put("uncovered_code_lines", workFlowContext.getUncoveredLines());
        taskParameters.put("test_file_path", workFlowContext.getTestFile().getVirtualFile().getPath());
        return taskParameters;
    }

    /**
     * 设置下一个任务的任务参数
     * @param project 项目
     * @return 下一个任务所需要的任务参数
     */
    public static Map<String, Object> parseNextTaskParameters(Project project) {
        // A non-empty cached map in the context wins over everything below, including a newly set
        // error message.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        Map<String, Object> nextTaskParameters = workFlowContext.getNextTaskParameters();
        if (!nextTaskParameters.isEmpty()) {
            return nextTaskParameters;
        }
        String xmlText = workFlowContext.getXmlText();
        String errorMsg = workFlowContext.getErrorMsg();
        PsiMethod sourceMethod = workFlowContext.getSourceMethod();
        PsiFile testFile = workFlowContext.getTestFile();

        // 设置目录树展示
        String filesListStr = ListFilesTool.getFilesListStr(project.getBasePath(), false, 200);

        // 当xmlText为空，且errorMsg不为空时，是第一次修正，生成第一个任务参数
        if (StringUtils.isBlank(xmlText) && StringUtils.isNotBlank(errorMsg)) {
            // 编译错误解析 errorMsg
            List<UTFixErrorsMsg> dtErrors = new ArrayList<>();
            // Compile errors for the test file are gathered synchronously under a progress
            // indicator, so this method blocks until they are collected; the list is filled inside
            // the lambda, which is why it is created empty beforehand.
            LogUtil.info("in_runProcessWithProgressSynchronously_parseNextTaskParameters");
            long start = System.currentTimeMillis();
            ProcessUtil.runProcessWithProgressSynchronously(project, () -> dtErrors.addAll(CompileUtil
                .getUTFixErrors(testFile)));
            long end = System.currentTimeMillis();
            LogUtil.info("out_runProcessWithProgressSynchronously_parseNextTaskParameters: {}", end - start);
            // When compile errors are found, their concatenation replaces the raw error message;
            // otherwise the raw message is kept.
            if (!dtErrors.isEmpty()) {
                errorMsg = AgentPreProcessSubUtil.concatenateErrorMsgs(dtErrors);
            }
            Map<String, Object> firstTaskParameters = new HashMap<>();
            // 设置测试代码
            firstTaskParameters.put("test_code", ContentUtil.addLineNumber(testFile.getText()));
            // 设置源代码
            firstTaskParameters.put("source_method_code",
                    ContentUtil.addLineNumberToMethod(sourceMethod, workFlowContext.getSourceFile()));
            // 设置错误信息
            firstTaskParameters.put("error_msg" , errorMsg);
            firstTaskParameters.put("project_path" , project.getBasePath());
            // 设置目录树
            firstTaskParameters.put("file_list", filesListStr);
            // 设置测试框架
            firstTaskParameters.put("test_framework", workFlowContext.getTestFramework());
            // 设置mock框架
            firstTaskParameters.put("mock_framework", workFlowContext.getMockFramework());
            // 设置测试用例修正阶段的类型
            firstTaskParameters.put("fix_stage", workFlowContext.getFixStage());
            // The chosen message is stored back in the context so later rounds send it as
            // error_msg in the XML branch.
            workFlowContext.setErrorMsg(errorMsg);
            return firstTaskParameters;
        }

        // 第2次及以后的修复任务
        XmlParser xmlParser = new XmlParser(xmlText, testFile, sourceMethod);
        // This branch handles the second and later rounds, and also the case where both xmlText
        // and errorMsg are blank.
        Map<String, Object> parsedParameters = xmlParser.parse();

        // 只有在成功解析xml时，才添加以下参数
        if (!parsedParameters.isEmpty()) {
            // 第2次及以后的修复任务生成
            parsedParameters.put("fix_stage", workFlowContext.getFixStage());
            parsedParameters.put("update_fix_plan" , xmlParser.getUpdateFixPlan());
            // 设置测试代码
            parsedParameters.put("test_code", ContentUtil.addLineNumber(testFile.getText()));
            // 设置错误信息
            parsedParameters.put("error_msg" , workFlowContext.getErrorMsg());
        }
        return parsedParameters;
    }

    /**
     * 设置审查任务参数
     * 
     * @param project 项目
     * @return 审查用例打印问题步骤所需的参数
     */
    private static Map<String, Object> parseReviewTaskParameters(Project project) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        // 获取用例生成阶段的公共参数
        Map<String, Object> taskParameters = workFlowContext.getNextTaskParameters();
        // The review keys are written into the map from getNextTaskParameters in place, so entries
        // already there from generation are sent too, and the map keeps the review keys
        // afterwards.
        taskParameters.put("sub_task", "review-code");
        // 设置变量test_file_name
        PsiFile testFile = workFlowContext.getTestFile();
        taskParameters.put("test_file_name" , testFile.getName());
        // 设置变量test_code
        String testCode = ContentUtil.addLineNumber(ReadAction.compute(testFile::getText));
        taskParameters.put("test_code", testCode);
        PsiMethod sourceMethod = workFlowContext.getSourceMethod();
        // 设置变量source_method_name
        taskParameters.put("source_method_name" , sourceMethod.getName());
        // 设置变量source_method_code
        String sourceMethodCode = ContentUtil.addLineNumber(ReadAction.compute(sourceMethod::getText));
        taskParameters.put("source_method_code" , sourceMethodCode);
        // 设置变量test_targets
        taskParameters.put("test_targets" , ConvertUtil.convertTestTargets(sourceMethod));
        // 设置变量should_stop
        taskParameters.put("should_stop" , false);
        return taskParameters;
    }

    /**
     * 解析变异测试任务参数
     *
     * @param project 项目
     * @return 变异测试任务参数
     */
    private static Map<String, Object> parseMutationTaskParameters(Project project) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        // A new map is built on every call, so mutation entries never come from cached context
        // state.
        Map<String, Object> taskParameters = new HashMap<>();
        taskParameters.put("sub_task", "mutation-test");
        PsiMethod sourceMethod = workFlowContext.getSourceMethod();
        PsiFile testFile = workFlowContext.getTestFile();
        taskParameters.put("test_code", ContentUtil.addLineNumber(testFile.getText()));
        taskParameters.put("source_method_code",
                ContentUtil.addLineNumberToMethod(sourceMethod, workFlowContext.getSourceFile()));
        taskParameters.put("source_method_name" , sourceMethod.getName());
        taskParameters.put("test_file_path", testFile.getVirtualFile().getPath());
        File mutationReportFile = MutationUtil.getPiTestReportFile(sourceMethod);
        // Report entries are added only when the PIT report yields a result; otherwise the map
        // holds just the code, name and path entries.
        PreProcessUtil.parseMutationReport(mutationReportFile, sourceMethod).ifPresent(taskParameters::putAll);
        return taskParameters;
    }

    /**
     * 解析报告任务参数
     *
     * @param project 项目
     * @return 报告任务参数
     */
    private static Map<String, Object> parseReportTaskParameters(Project project) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        Map<String, Object> taskParameters = new HashMap<>();
        // Counts are copied from the context as they are, with no computation here.
        taskParameters.put("compiled_test_case_num", workFlowContext.getCompiledTestCaseNum());
        taskParameters.put("passed_test_case_num", workFlowContext.getPassedTestCaseNum());
        taskParameters.put("total_test_case_num", workFlowContext.getTotalTestCaseNum());
        taskParameters.put("covered_line_num", workFlowContext.getCoveredLineNum());
        taskParameters.put("total_line_num", workFlowContext.getTotalLineNum());
        taskParameters.put("killed_mutant_num", workFlowContext.getKilledMutantNum());
        taskParameters.put("total_mutant_num", workFlowContext.getTotalMutantNum());
        return  taskParameters;
    }

    /**
     * 工作流参数初始化
     * 
     * @param stageObject 工作流json对象
     * @param project 项目
     */
    public static void setWorkFlowParameters(JSONObject stageObject, Project project) {
        // Delegates to WorkFlowContext, which stores the workflow settings from the stage object
        // for this project.
        WorkFlowContext.setWorkFlowParameters(stageObject, project);
    }

    /**
     * getParameterListString
     * 
     * @param parameterList 参数类型列表
     * @return 参数类型字符串
     */
    public static String getParameterListString(JSONArray parameterList) {
        // Delegates to the same helper setValueMap uses to build the string compared with
        // paramTypes, so a paramTypes value built here matches a method with those parameters.
        return AgentPreProcessSubUtil
            .getParameterListString(parameterList);
    }

}
