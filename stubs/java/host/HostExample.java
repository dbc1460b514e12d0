// The host example: stands in for the IntelliJ IDE and the chat host (webview and model server). It opens a
// project folder, runs the startup activities that META-INF/plugin.xml registers, and reads a host script,
// one event a line, dispatching each to the entry point the host would call. Everything that goes to the
// webview or to the model is printed as one JSON object a line.
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.huawei.gts.common.GcodeSettingUtils;
import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.ProjectUtil;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.ReplaceBlock;
import com.huawei.utcore.java.agent.bean.Stage;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.constant.Constant;
import com.huawei.utcore.java.agent.tool.subagent.GetErrorMessageToolV3;
import com.huawei.utcore.java.agent.util.AgentPreProcessUtil;
import com.huawei.utcore.java.agent.util.ConfigUtil;
import com.huawei.utcore.java.agent.util.ConvertUtil;
import com.huawei.utcore.java.agent.util.DTSyncUtils;
import com.huawei.utcore.java.agent.util.EnvUtil;
import com.huawei.utcore.java.agent.util.PathUtil;
import com.huawei.utcore.java.agent.util.PsiClassUtil;
import com.huawei.utcore.java.agent.util.ReplaceBlockUtil;
import com.huawei.utcore.java.agent.util.RequestUtil;
import com.huawei.utcore.java.agent.util.TaskEntry;
import com.huawei.utcore.java.agent.util.Workflow;
import com.huawei.utcore.java.plugin.runner.JavaUnitTestExecutor;
import com.huawei.utcore.java.utils.AnalyzeUtil;
import com.huawei.utcore.java.utils.BuildUtil;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.execution.impl.ForkedTestRun;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;

import org.jetbrains.idea.maven.project.MavenProject;
import org.jetbrains.idea.maven.project.MavenProjectsManager;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Where the IDE can hold several open projects, this host keeps one: each open replaces the
 * project field, and every later event acts on the newest one.
 */
public class HostExample {
    private static final String[] STARTUP_TAGS = {"postStartupActivity", "startupActivity", "backgroundPostStartupActivity"};

    private Project project;

    private Path scriptDir = Paths.get(".");

    private ParameterServer paramServer;

    /** Where the JSON lines go. */
    public static PrintStream out = System.out;

    public static void main(String[] args) throws Exception {
        if (System.getenv("DISPLAY") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        if (args.length < 2) {
            System.err.println("usage: HostExample <project folder> <host script>");
            System.exit(2);
        }
        System.exit(start(Paths.get(args[0]), Paths.get(args[1])));
    }

    /** Opens the project folder and runs the host script; returns the exit status. */
    public static int start(Path projectFolder, Path script) throws Exception {
        HostExample host = new HostExample();
        host.scriptDir = script.toAbsolutePath().getParent();
        host.open(projectFolder);
        return host.run(Files.readAllLines(script));
    }

    /** Prints one JSON object on its own line. */
    public static synchronized void print(String event, JSONObject body) {
        JSONObject line = new JSONObject(true);
        line.put("event", event);
        line.putAll(body);
        out.println(line.toJSONString());
        out.flush();
    }

    /** A JSON object of key, value, key, value, ... in that order. */
    public static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject(true);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    public Project getProject() {
        return project;
    }

    /** Runs the script's events in order; returns the exit status. */
    public int run(List<String> lines) throws Exception {
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+");
            String[] params = new String[words.length - 1];
            System.arraycopy(words, 1, params, 0, params.length);
            if (!dispatch(words[0], params)) {
                return 0;
            }
        }
        waitForIdle(600);
        return 0;
    }

    /** One host event; false ends the script. The chat host's callbacks go on whatever context is current. */
    private boolean dispatch(String event, String[] params) throws Exception {
        WorkFlowContext current = WorkFlowContext.getInstance(project);
        if (current.getSendMessage() == null) {
            installCallbacks(current);
        }
        switch (event) {
            case "open":
                open(scriptDir.resolve(params[0]));
                return true;
            case "wait":
                waitForIdle(params.length > 0 ? Long.parseLong(params[0]) : 600);
                return true;
            case "incremental":
                Workflow.extractFailedUtFile(methodMessage(params), project);
                return true;
            case "wait_coverage":
                waitForCoverage(params.length > 0 ? Long.parseLong(params[0]) : 600);
                return true;
            case "report":
                selectMethod(params);
                Workflow.endFix(project);
                return true;
            case "accept_dot":
                selectMethod(params);
                Workflow.dotting(project);
                return true;
            case "generate":
                generate(params);
                return true;
            case "reply":
                reply(scriptDir.resolve(params[0]));
                return true;
            case "mutation":
                mutation(params);
                return true;
            case "fix":
                fix(params);
                return true;
            case "quit":
                ApplicationManager.waitForIdle(600 * 1000);
                FileDocumentManager.getInstance().saveAllDocuments();
                Disposer.dispose(project);
                print("quit", new JSONObject());
                return false;
            case "webview":
                webview(JSON.parseObject(Files.readString(scriptDir.resolve(params[0]))));
                return true;
            case "param_server":
                paramServer(params[0]);
                return true;
            case "model":
                Workflow.compileByModel(project, Files.readString(scriptDir.resolve(params[0])));
                return true;
            case "run_tests":
                runTests(params);
                return true;
            case "get_error_message":
                GetErrorMessageToolV3.execute(project, json("tool", "GetErrorMessage", "testFilePath", params[0]),
                    json("arguments", json("testFilePath", params[0])));
                return true;
            case "count_cases":
                countCases(params);
                return true;
            case "build_errors":
                WorkFlowContext.getInstance(project).setSourceMethod(method(params[1], params[2]));
                PsiFile broken = psiFile(params[0]);
                print("build_errors", json("errors", BuildUtil.getErrorMsg(broken)));
                return true;
            case "rules_file":
                ConfigUtil.createDTAgentRulesConfig(project);
                print("rules_file", json("content", Files.readString(Paths.get(project.getBasePath(), Constant.RULE_PATH)),
                    "mockRules", ConfigUtil.getUserMockRulesByConfig(project)));
                return true;
            case "accept_diff":
                acceptDiff(JSON.parseObject(Files.readString(scriptDir.resolve(params[0]))));
                return true;
            case "response_done":
                chosenMethods(Arrays.copyOfRange(params, 1, params.length));
                if ("-".equals(params[0])) {
                    Workflow.responseDoneFunction(project);
                } else {
                    Workflow.responseDoneFunction(params[0], project);
                }
                return true;
            case "rollback":
                Workflow.finalRollback(json("filePath", Paths.get(project.getBasePath(), params[0]).toString()), project);
                return true;
            case "reject":
                chosenMethods(params);
                Workflow.rejectWithoutReport(project);
                return true;
            case "sync":
                Files.writeString(Paths.get(project.getBasePath(), params[0]), Files.readString(scriptDir.resolve(params[1])));
                DTSyncUtils.syncFileCore(project, LocalFileSystem.getInstance().findFileByPath(
                    Paths.get(project.getBasePath(), params[0]).toString()));
                return true;
            case "show":
                show(params[0]);
                return true;
            case "context":
                context(params);
                return true;
            case "class_context":
                print("class_context", json("tasks",
                    plain(byMethod(PreProcessUtil.parseClassTaskParameters(psiClass(params[0]))))));
                return true;
            case "dir_context":
                dirContext(params[0]);
                return true;
            case "method_parts":
                methodParts(method(params[0], params[1]));
                return true;
            case "test_parts":
                testParts(params);
                return true;
            case "setting":
                setting(params[0], params[1]);
                return true;
            case "press_ok":
                pressOk(Paths.get(params[0]).isAbsolute() ? Paths.get(params[0]) : scriptDir.resolve(params[0]));
                return true;
            default:
                print("unknown_event", json("name", event));
                return true;
        }
    }

    /** The webview message {filePath, methods, methodName, paramTypes, frameworks} of a method (`,` for `, `). */
    private JSONObject methodMessage(String[] params) {
        String filePath = scriptDir.resolve(project.getBasePath()).resolve(params[0]).toString();
        DTAgentPersistentState.initAll(project, filePath);
        List<String> methods = List.of(params[1].replace(",", ", "));
        DTAgentPersistentState.getInstance(project).setMethodSignature(JSON.toJSONString(methods));
        JSONObject message = DTAgentPersistentState.collectMethodNameAndParamTypes(project);
        message.put("methods", methods);
        message.put("testFramework", "JUnit5");
        message.put("mockFramework", "Mockito");
        return message;
    }

    /** The chat's current method and its test file, as the workflow leaves them after a fix. */
    private void selectMethod(String[] params) {
        JSONObject message = methodMessage(params);
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        context.setDtMessage(message);
        PsiClass psiClass = PsiClassUtil.getPsiClassByFilePath(message.getString("filePath"), project);
        context.setSourceClass(psiClass);
        context.setSourceFile(ReadAction.compute(psiClass::getContainingFile));
        ConvertUtil.parseSourceMethod(message, project).ifPresent(context::setSourceMethod);
        FileUtil.getTestFile(psiClass).ifPresent(file -> context.setTestFile(FileUtils.getPsiFile(file, project)));
        context.setTestFileContent(ReadAction.compute(context.getTestFile()::getText));
    }

    /** Waits until the coverage monitor has taken the result of the run last started, then until idle. */
    private void waitForCoverage(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        // the run that incremental queued on the UI thread has started and set the running flag
        ApplicationManager.getApplication().invokeAndWait(() -> { });
        while (WorkFlowContext.getInstance(project).isRunningCoverage() && System.currentTimeMillis() < end) {
            ApplicationManager.waitForIdle(200);
        }
        waitForIdle(Math.max(1, (end - System.currentTimeMillis()) / 1000));
    }

    private static void waitForIdle(long seconds) throws InterruptedException {
        boolean idle = ApplicationManager.waitForIdle(seconds * 1000);
        print("idle", json("done", idle));
    }

    /** Opens a project folder as the current project and runs the startup activities of plugin.xml. */
    public Project open(Path folder) throws Exception {
        project = new ProjectImpl(folder);
        JSONArray modules = new JSONArray();
        for (Module module : ModuleManager.getInstance(project).getModules()) {
            ModuleRootManager roots = ModuleRootManager.getInstance(module);
            JSONArray sourceRoots = new JSONArray();
            for (VirtualFile root : roots.getSourceRoots(true)) {
                sourceRoots.add(root.getPath());
            }
            JSONArray libraries = new JSONArray();
            for (OrderEntry entry : roots.getOrderEntries()) {
                if (entry instanceof LibraryOrderEntry) {
                    libraries.add(((LibraryOrderEntry) entry).getLibraryName());
                }
            }
            modules.add(json("name", module.getName(), "dir", module.getModuleNioDir().toString(),
                "sourceRoots", sourceRoots, "libraries", libraries));
        }
        print("project_opened", json("basePath", project.getBasePath(), "modules", modules));
        installCallbacks(WorkFlowContext.getInstance(project));
        Project opened = project;
        MavenProjectsManager.getInstance(project).addManagerListener(new MavenProjectsManager.Listener() {
            @Override
            public void projectImportCompleted() {
                JSONObject poms = new JSONObject(true);
                for (MavenProject mavenProject : MavenProjectsManager.getInstance(opened).getProjects()) {
                    try {
                        poms.put(mavenProject.getFile().getPath(), Files.readString(mavenProject.getFile().toNioPath()));
                    } catch (java.io.IOException e) {
                        poms.put(mavenProject.getFile().getPath(), String.valueOf(e));
                    }
                }
                print("maven_imported", json("poms", poms));
            }
        }, project);
        runStartupActivities();
        return project;
    }

    /** A JSON text as a JSON value where it parses, else the text itself. */
    private static Object parsed(String text) {
        try {
            return text == null ? null : JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** The chat host's callbacks: what goes to the webview and to the model is printed. */
    private void installCallbacks(WorkFlowContext context) {
        context.setSendMessage((p, message) -> print("webview", json("message", parsed(message))));
        context.setAddQuestion(HostExample::ask);
        context.setSetMessages((p, message, extra) -> print("webview", json("message", parsed(message))));
        context.setProcedureMessage((p, message, type) -> print("procedure", json("type", type, "message", message)));
        context.setCodeAgentSendModelRequestAsync(
            (p, request, type) -> print("model_question", json("type", type, "question", request)));
        context.setShowDiff((p, left, path, right) -> print("show_diff", json("path", path, "before", left,
            "after", right)));
        context.setDiffAccept((p, id, pair, replace, extra) -> print("diff_accept", json("requestId", id,
            "search", pair.getFirst(), "replace", pair.getSecond(), "extra", extra)));
        context.setCreateListener((p, file, param, label) -> {
            print("listener", json("file", file == null ? null : file.getPath(), "param", param, "label", label));
            ApplicationManager.getApplication().invokeLater(() -> listen(p, param, label));
        });
        context.setDotRequest((p, id, session, params, time) -> print("metric", json("requestId", id, "params", params)));
        context.setFinalAccept((p, id, session, params) -> print("final_accept", json("requestId", id, "params", params)));
        context.setDotRequestDtSubAgent((p, id, params) -> print("metric", json("requestId", id, "params", params)));
        context.setFinalAcceptDtSubAgent((p, id, params) -> print("final_accept", json("requestId", id, "params", params)));
        context.setSetDone(p -> print("done", json()));
        context.setAskPlan(p -> print("ask_plan", json("method", DTAgentPersistentState.collectMethodName(p))));
        context.setCreateSession(p -> {
            print("session_created", json());
            installCallbacks(WorkFlowContext.getInstance(p));
        });
        context.setDotCodeBase(p -> print("dot_code_base", json()));
        context.setIsInit(p -> true);
        context.setChatId(p -> "chat-" + p.getName());
        context.setUserDepart(user -> "");
    }

    /** The chat host's dispatch of a listener label, once the file is highlighted. */
    private static void listen(Project p, JSONObject param, String label) {
        switch (label) {
            case Constant.GET_COMPILE_MESSAGE_AFTER_ACCEPT -> Workflow.compileGenerator(param, p);
            case Constant.CONFIRM_ERROR_TYPE -> Workflow.confirmErrorType(param, p);
            case Constant.LOCAL_FIX_GET_COMPILE_MESSAGE_AFTER_ACCEPT ->
                Workflow.fixAndCompileByUserExtend(p, WorkFlowContext.getInstance(p).getAddQuestion());
            case Constant.MODEL_FIX_GET_COMPILE_MESSAGE -> Workflow.modelFix(param, p);
            case Constant.MODEL_FIX_ENHANCED -> Workflow.firstModelFix(p);
            case Constant.NEXT_MODEL_FIX_ENHANCED -> Workflow.nextModelFix(p);
            case Constant.ACCEPT_DOTTING -> Workflow.dotting(p);
            case Constant.FINAL_DOTTING -> Workflow.finalDot(p);
            case Constant.FINAL_ROLLBACK -> Workflow.finalRollback(param, p);
            default -> print("unknown_label", json("label", label));
        }
    }

    /** A webview message (V1 chat flow), dispatched on its type; a relative dtMessage.filePath is the project's. */
    private void webview(JSONObject message) throws Exception {
        JSONObject dt = message.getJSONObject("dtMessage");
        if (dt != null && dt.getString("filePath") != null && !Paths.get(dt.getString("filePath")).isAbsolute()) {
            dt.put("filePath", Paths.get(project.getBasePath(), dt.getString("filePath")).toString());
        }
        switch (message.getString("type")) {
            case "startAgent" -> Workflow.startAgent(message, project);
            case "addFreeTextQuestion" -> {
                DTAgentPersistentState.getInstance(project).setMethodSignature(JSON.toJSONString(
                    List.of(dt.getString("methodName") + "(" + dt.getString("paramTypes") + ")")));
                DTAgentPersistentState.getInstance(project).setMethodNumber(0);
                ask(project, ConvertUtil.getAddQuestionMessage(message).toJSONString());
                Optional<PsiMethod> method = ConvertUtil.parseSourceMethod(dt, project);
                print("source_method", json("method", method.map(m -> ReadAction.compute(m::getName)).orElse(null)));
            }
            case "accept" -> {
                Path test = Paths.get(PathUtil.replacePath(dt.getString("filePath")));
                Files.createDirectories(test.getParent());
                Files.writeString(test, dt.getString("writeToFileContent"));
                Workflow.compileGenerator(dt, project);
            }
            case "fixAndCompile" -> Workflow.fixAndCompileByUser(message, project);
            case "checkErrorMsg" -> Workflow.checkErrorMsg(dt, project);
            case "confirmErrorType" -> Workflow.confirmErrorType(dt, project);
            case "createAndCompile" -> print("compile_result", json("result", Workflow.createAndCompile(
                message.getString("module"), message.getString("content"), project)));
            case "addQuestion" -> RequestUtil.addQuestion(project, dt.getString("filePath"), dt.getString("testFileContent"));
            case "updateDTAgentRulesConfig" -> Workflow.updateDTAgentRulesConfig(message.getString("value"), project);
            case "getDTAgentRulesConfig" -> Workflow.sendDTAgentRulesToWebView(project,
                WorkFlowContext.getInstance(project).getSendMessage());
            case "checkDTAgentConfigCache" -> print("config_cache", json("valid",
                Workflow.checkDTAgentConfigCache(message.getString("value"))));
            case "rejectCode" -> RequestUtil.rejectCode(project, dt.getString("filePath"), dt.getString("testFileContent"));
            default -> print("unknown_webview_message", json("type", message.getString("type")));
        }
    }

    /** The user accepted a diff {type, requestId, arguments: {path, diff}}: the host writes it, then tells the workflow. */
    private void acceptDiff(JSONObject data) {
        JSONObject arguments = data.getJSONObject("arguments");
        ReplaceBlock block = ReplaceBlockUtil.parseDiffBlocksReplace(arguments.getString("diff"));
        VirtualFile file = com.huawei.utcore.java.agent.util.FileUtil.getFileByPath(arguments.getString("path"), project);
        Document document = FileDocumentManager.getInstance().getDocument(file);
        WriteCommandAction.runWriteCommandAction(project, () -> document.setText(
            document.getText().replace(block.getSearch(), block.getReplace())));
        FileDocumentManager.getInstance().saveDocument(document);
        Workflow.doAcceptSave(data, project);
    }

    /** The webview's chosen methods of a source file (<file> <method(types)>...), the first one current; none: those it holds. */
    private void chosenMethods(String[] params) {
        String source = Paths.get(project.getBasePath(), params[0]).toString();
        if (!source.equals(DTAgentPersistentState.getInstance(project).getFilePath())) {
            DTAgentPersistentState.initAll(project, source);
        }
        if (params.length > 1) {
            DTAgentPersistentState.getInstance(project).setMethodSignature(JSON.toJSONString(
                Arrays.stream(params, 1, params.length).map(m -> m.replace(",", ", ")).toList()));
        }
    }

    /** A project file as the editor (document), the PSI and the disk hold it. */
    private void show(String path) throws Exception {
        VirtualFile file = LocalFileSystem.getInstance().findFileByPath(Paths.get(project.getBasePath(), path).toString());
        PsiFile psi = FileUtils.getPsiFile(file, project);
        print("file", json("path", path, "document", FileDocumentManager.getInstance().getDocument(file).getText(),
            "psi", psi == null ? null : ReadAction.compute(psi::getText), "disk", Files.readString(file.toNioPath())));
    }

    /** The user asks for tests of one method (frameworks as chosen in the chat, else the project's defaults). */
    private void generate(String[] params) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        Pair<TestFrameworkEnum, MockFrameworkEnum> frameworks = ReadAction.compute(() ->
            EnvUtil.getDefaultTestMockFrame(project));
        context.setTestFramework(params.length > 2 ? params[2] : frameworks.getFirst().getValue());
        context.setMockFramework(params.length > 3 ? params[3] : frameworks.getSecond().getValue());
        context.setGenXmlText(null);
        PsiMethod method = method(params[0], params[1]);
        if (method != null) {
            TaskEntry.generateTestFile(method);
        }
    }

    /** context <file> [<method>]: the generate action on a method, or on the file's class (PreProcessUtil.parseAllTaskParameters). */
    private void context(String[] params) {
        PsiElement element = params.length > 1 ? method(params[0], params[1]) : psiClass(params[0]);
        Pair<Map<String, Object>, List<Map<String, Object>>> tasks = PreProcessUtil.parseAllTaskParameters(element);
        print("context", json("single", plain(tasks.first), "batch", plain(tasks.second)));
    }

    /** A project file's PSI. */
    private PsiFile psiFile(String path) {
        return FileUtils.getPsiFile(new File(project.getBasePath(), path), project);
    }

    /** The main class of a project file. */
    private PsiClass psiClass(String path) {
        return com.huawei.utcore.java.utils.PsiClassUtil.getMainClass(psiFile(path)).orElse(null);
    }

    /** A value as JSON, each shared part written out in full. */
    private static Object plain(Object value) {
        return JSON.parse(JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect), Feature.OrderedField);
    }

    /** Method name to value, in the map's order. */
    private static JSONObject byMethod(Map<PsiMethod, ?> map) {
        JSONObject object = new JSONObject(true);
        map.forEach((method, value) -> object.put(ReadAction.compute(() -> method.getContainingClass().getName()
            + "." + method.getName()), value));
        return object;
    }

    /** dir_context <folder>: the generate action on a project folder (PreProcessUtil.getSelectedMethods). */
    private void dirContext(String path) {
        VirtualFile folder = LocalFileSystem.getInstance().findFileByIoFile(new File(project.getBasePath(), path));
        JSONArray tasks = new JSONArray();
        PreProcessUtil.getSelectedMethods(PsiManager.getInstance(project).findDirectory(folder))
            .forEach(task -> tasks.add(byMethod(task)));
        print("dir_context", json("tasks", plain(tasks)));
    }

    /** method_parts <file> <method>: the method's descriptor, callees, signature and its class's field declarations. */
    private void methodParts(PsiMethod method) {
        ReadAction.run(() -> print("method_parts", json("method", PreProcessUtil.parseMethod(method),
            "signature", PreProcessUtil.getMethodSignature(method),
            "static_callees", PreProcessUtil.parseStaticCallees(method),
            "private_callees", PreProcessUtil.parsePrivateCallees(method),
            "fields", Stream.of(method.getContainingClass().getFields()).map(PreProcessUtil::getFieldDeclaration)
                .collect(Collectors.toList()))));
    }

    /** test_parts <test file> <error line,...> <test method,...>: the source file and the test code kept for the errors. */
    private void testParts(String[] params) {
        PsiFile test = psiFile(params[0]);
        List<Integer> lines = numbers(params[1]);
        List<PsiMethod> methods = Stream.of(params[2].split(",")).map(name -> method(params[0], name))
            .collect(Collectors.toList());
        print("test_parts", json("source_file", PreProcessUtil.parseSourceFile(test).map(PsiFile::getName).orElse(null),
            "with_error_lines", PreProcessUtil.parseTestCodeWithError(test, lines).orElse(null),
            "with_error_methods", PreProcessUtil.parseTestCodeWithErrors(test, methods).orElse(null)));
    }

    /** Line numbers written "n,m,...". */
    private static List<Integer> numbers(String list) {
        return Stream.of(list.split(",")).map(Integer::valueOf).collect(Collectors.toList());
    }

    /** setting <enableBranchDepthCoverage|useRAG> <value>: the plug-in's settings page. */
    private static void setting(String name, String value) {
        if ("useRAG".equals(name)) {
            UTBotSettingsState.getInstance().setUseRAG(value);
        } else {
            UTBotSettingsState.getInstance().setEnableBranchDepthCoverage(value);
        }
    }

    /** press_ok <png>: the user looks at the next dialog (a screenshot is saved) and presses OK; nothing headless. */
    private static void pressOk(Path png) {
        if (GraphicsEnvironment.isHeadless()) {
            print("press_ok", json("shown", false));
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                for (int i = 0; i < 600; i++) {
                    for (Window window : Window.getWindows()) {
                        if (window instanceof JDialog && window.isShowing()) {
                            Thread.sleep(1000);
                            Files.createDirectories(png.toAbsolutePath().getParent());
                            ImageIO.write(new Robot().createScreenCapture(window.getBounds()), "png", png.toFile());
                            print("press_ok", json("shown", true, "title", ((JDialog) window).getTitle(), "png", png.toString()));
                            EventQueue.invokeLater(() -> ((JDialog) window).getRootPane().getDefaultButton().doClick());
                            return;
                        }
                    }
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                print("host_error", json("where", "press_ok", "error", String.valueOf(e)));
            }
        }, "press-ok");
        thread.setDaemon(true);
        thread.start();
    }

    /** The first method of that name in a project file's classes; null (and printed) when there is none. */
    private PsiMethod method(String path, String name) {
        PsiMethod method = ReadAction.compute(() -> {
            PsiFile file = psiFile(path);
            for (PsiClass psiClass : file instanceof PsiJavaFile ? ((PsiJavaFile) file).getClasses() : new PsiClass[0]) {
                PsiMethod[] found = psiClass.findMethodsByName(name, false);
                if (found.length > 0) {
                    return found[0];
                }
            }
            return null;
        });
        if (method == null) {
            print("method_not_found", json("file", path, "method", name));
        }
        return method;
    }

    /** A model reply: stored in the context as the chat host does, then the next question is asked. */
    private void reply(Path file) throws Exception {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        String text = Files.readString(file);
        if (context.getStage() == Stage.FIX) {
            context.setXmlText(text);
        } else {
            context.setGenXmlText(text);
        }
        RequestUtil.nextGlobalRequest(project);
    }

    /** The chat host's addQuestion: the message's task parameters are built and the question goes to the model. */
    private static void ask(Project p, String question) {
        JSONObject message = JSON.parseObject(question);
        Map<String, Object> valueMap = new HashMap<>();
        Map<String, Object> taskParameters = new TreeMap<>();
        try {
            AgentPreProcessUtil.setValueMap(valueMap, message, p);
            AgentPreProcessUtil.setTaskParameters(taskParameters, valueMap, p);
        } catch (RuntimeException e) {
            print("host_error", json("where", "addQuestion", "error", String.valueOf(e)));
        }
        boolean stop = Boolean.TRUE.equals(taskParameters.get("should_stop"));
        print(stop ? "agent_stop" : "model_question", json("question", message, "task_parameters", taskParameters));
    }

    /** mutation <source file> <method> <test file> [review]: the method's tests pass, with mutation (and review) enabled. */
    private void mutation(String[] params) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        PsiMethod method = method(params[0], params[1]);
        if (method == null) {
            return;
        }
        context.setSourceFile(ReadAction.compute(method::getContainingFile));
        context.setSourceClass(ReadAction.compute(method::getContainingClass));
        context.setSourceMethod(method);
        context.setTestFile(psiFile(params[2]));
        WorkFlowContext.setWorkFlowParameters(json("dtMessage", json("isEnableApiTest", false, "isEnableDesign", false,
            "isEnableIncremental", false, "isEnableMutation", true, "isEnableReview", params.length > 3)), project);
        Workflow.endFix(project);
    }

    /** param_server <records.json> | stop: the parameter server stand-in; the project's settings and the chat name it. */
    private void paramServer(String records) throws Exception {
        if (paramServer != null) {
            paramServer.stop();
            paramServer = null;
        }
        if ("stop".equals(records)) {
            print("param_server", json("stopped", true));
            return;
        }
        paramServer = new ParameterServer(scriptDir.resolve(records));
        Path settingsFile = GcodeSettingUtils.getSettingsFile();
        Properties settings = new Properties();
        if (Files.isRegularFile(settingsFile)) {
            try (Reader reader = Files.newBufferedReader(settingsFile)) {
                settings.load(reader);
            }
        }
        settings.setProperty("ut_param_ip_key" + project.getBasePath(), paramServer.getAddress());
        Files.createDirectories(settingsFile.toAbsolutePath().getParent());
        try (Writer writer = Files.newBufferedWriter(settingsFile)) {
            settings.store(writer, null);
        }
        WorkFlowContext.getInstance(project).setRemoteParameterUrl("http://" + paramServer.getAddress() + "/parameter/query");
        print("param_server", json("address", paramServer.getAddress(), "settings", settingsFile.toString()));
    }

    /** The user asks to fix a test file (fix <test file> <source file> <method>): an IDE action on the UI thread. */
    private void fix(String[] params) {
        PsiFile testFile = ReadAction.compute(() -> psiFile(params[0]));
        PsiMethod method = method(params[1], params[2]);
        if (testFile == null || method == null) {
            print("fix_target_not_found", json("test", params[0], "source", params[1], "method", params[2]));
            return;
        }
        ApplicationManager.getApplication().invokeLater(() -> TaskEntry.fixTestFile(testFile, method));
    }

    /** run_tests <test file> [<method>]: the IDE builds the tests, then JavaUnitTestExecutor runs the class or method. */
    private void runTests(String[] params) throws Exception {
        PsiClass testClass = psiClass(params[0]);
        print("test_compile", json("error", ForkedTestRun.compileTests(ProjectUtil.getModule(testClass))));
        JavaUnitTestExecutor executor = new JavaUnitTestExecutor(testClass);
        executor.setExecuteMethod(params.length > 1 ? params[1] : "");
        print("test_output", json("lines", executor.executeTest()));
    }

    /** count_cases <test file> [<error line>,...]: test cases in the file's text, and those with an error line. */
    private void countCases(String[] params) throws Exception {
        String text = Files.readString(Paths.get(project.getBasePath(), params[0]));
        List<Integer> errorLines = params.length > 1 ? numbers(params[1]) : List.of();
        String java = Language.JAVA.getValue();
        print("test_cases", json("total", AnalyzeUtil.countNumOfTestCasesInSmartMode(java, text, project),
            "with_errors", AnalyzeUtil.countNumOfErrorTestCases(java, text, project, errorLines)));
    }

    /**
     * Activities run one by one on the calling thread, before open returns, and a class that fails
     * to load is reported and skipped; IntelliJ runs post-startup and background activities after
     * the project has opened, the background ones off the UI thread.
     */
    private void runStartupActivities() throws Exception {
        for (String className : startupActivities()) {
            Class<?> activityClass;
            try {
                activityClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                print("startup_activity_missing", json("class", className));
                continue;
            }
            // This needs a public no-argument constructor and the StartupActivity interface, so a
            // ProjectActivity, which IntelliJ also accepts under postStartupActivity, fails this
            // cast.
            StartupActivity activity = (StartupActivity) activityClass.getDeclaredConstructor().newInstance();
            activity.runActivity(project);
            print("startup_activity_run", json("class", className));
        }
    }

    /** The startup activities that META-INF/plugin.xml registers, in their order there. */
    static List<String> startupActivities() throws Exception {
        List<String> classes = new ArrayList<>();
        try (InputStream in = HostExample.class.getResourceAsStream("/META-INF/plugin.xml")) {
            if (in == null) {
                return classes;
            }
            org.w3c.dom.Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            // All postStartupActivity entries are listed first, then startupActivity, then
            // background ones, while IntelliJ runs startupActivity entries before post-startup
            // ones.
            for (String tag : STARTUP_TAGS) {
                NodeList nodes = xml.getElementsByTagName(tag);
                for (int i = 0; i < nodes.getLength(); i++) {
                    classes.add(((Element) nodes.item(i)).getAttribute("implementation"));
                }
            }
        }
        return classes;
    }
}
