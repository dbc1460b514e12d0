package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.common.bean.UTFixErrorsMsg;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProcessUtil;
import com.huawei.utcore.java.agent.bean.CompileProblems;
import com.huawei.utcore.java.agent.bean.CompileResult;
import com.huawei.utcore.java.agent.bean.CreateClasspathResult;
import com.huawei.utcore.java.utils.BuildUtil;
import com.intellij.codeInsight.CodeSmellInfo;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.CompilerModuleExtension;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vcs.CodeSmellDetector;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * java编译工具类
 *
 */
public class CompileUtil {
    /**
     * 编译指定 Java 文件
     *
     * @param javaFileAbsPath 要编译的java文件
     * @param classpath       编译路径
     * @return compileResult 编译信息
     */
    public static CompileResult compileWithJavac(String javaFileAbsPath, List<String> classpath) {
        LogUtil.info("Enter CompileUtResult");
        StringBuilder processStr = new StringBuilder();
        CompileResult compileUtResult = new CompileResult();
        Path tempFile = null;
        Process process = null;
        try {
            // javac expands an "@path" argument into the contents of that file, so the classpath
            // goes through a temporary file instead of onto the command line. There it stands in
            // double quotes, backslashes doubled, so that javac reads it as one argument even when
            // a path holds a space.
            tempFile = Files.createTempFile("classpath", ".txt");
            Files.write(tempFile, ("\"" + CompileUtil.buildClasspathString(classpath).replace("\\", "\\\\")
                + "\"").getBytes());
            // 使用 javac 命令编译生成的 Java 文件
            // -encoding:设置编码，windows默认GBK，linux默认utf-8
            // 使用 userLanguage 和 userCountry 为 "en" 和 "US"，确保输出的编译错误信息为英文
            process = new ProcessBuilder(
                "javac",
                "-J-Duser.language=en",
                "-J-Duser.country=US",
                "-encoding",
                "UTF-8",
                "-cp",
                "@" + tempFile.toAbsolutePath(),
                javaFileAbsPath.replace("/", File.separator))
                .redirectErrorStream(true) // 将标准错误重定向到标准输出
                .start();

            // 读取编译输出，包括编译错误信息
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // Standard error is merged into this stream, and it is read to the end before
                // waitFor so that javac cannot stall on a full output pipe. Lines are appended
                // with no separator, so the stored message is one continuous string.
                String line;
                while ((line = reader.readLine()) != null) {
                    processStr.append(line);
                }
                // 等待编译完成并获取返回值
                int exitCode = process.waitFor();
                compileUtResult.setExitCode(exitCode);
                compileUtResult.setCompileMessage(processStr.toString());
                return compileUtResult;
            }
        } catch (IOException | InterruptedException e) {
            // 捕获并处理异常，例如：编译文件错误
            LogUtil.error("compileWithJavac fail", e.getMessage());
            // On an I/O error or interrupt only the compile code is set, to 1; the exit code and
            // message stay as the new CompileResult has them.
            compileUtResult.setCompileCode(1);
        } finally {
            // However the compile ends, javac is stopped and the temporary classpath file removed.
            if (process != null) {
                process.destroy();
            }
            if (tempFile != null) {
                tempFile.toFile().delete();
            }
        }
        return compileUtResult;
    }

    /**
     * 获取编译时使用的classpath
     *
     * @param project    编译项目
     * @param moduleName 用于检索外部库的模块名
     * @return createClasspathResult
     */
    public static CreateClasspathResult createClassPath(Project project, String moduleName) {
        LogUtil.info("Enter CreateClasspathResult");
        List<String> classpathEntries = new ArrayList<>();

        CreateClasspathResult result = new CreateClasspathResult();
        try {
            // 获取项目模块
            LogUtil.info("get modules");
            Module[] modules = ModuleManager.getInstance(project).getModules();
            // Code 2 marks both early exits: no modules here, and no output directory further
            // down.
            if (modules.length == 0 || modules[0] == null) {
                LogUtil.error("No modules.");
                result.setMessage("No modules.");
                result.setCode(2);
                return result;
            }

            // 获取编译输出路径
            LogUtil.info("get compileOutputPath");
            // Output directories are collected from every module in the project, but libraries
            // come only from the module named by moduleName.
            for (Module module : modules) {
                LogUtil.info("module " + module.getName());
                ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
                VirtualFile outputPath = rootManager.getModuleExtension(CompilerModuleExtension.class).getCompilerOutputPath();
                LogUtil.info("rootManager");
                if (outputPath != null) {
                    LogUtil.info("outputPath " + outputPath.getPath());
                    classpathEntries.add(outputPath.getPath());
                }
            }
            // 容错处理
            LogUtil.info("check classpathEntries");
            if (CollectionUtils.isEmpty(classpathEntries)) {
                LogUtil.error("No compile output directory has been obtained.");
                result.setMessage("No compile output directory has been obtained.");
                result.setCode(2);
                return result;
            }

            // 获取外部库路径
            LogUtil.info("get external libraries");
            // The library lookup below runs inside the same try, so any failure from here on is
            // handled by the catch at the end of the method.
            Module module = ModuleManager.getInstance(project).findModuleByName(moduleName);
            for (OrderEntry entry : ModuleRootManager.getInstance(module).getOrderEntries()) {
                if (entry instanceof LibraryOrderEntry) {
                    CompileUtil.handleLibraryEntry((LibraryOrderEntry) entry, classpathEntries);
                }
            }
            // 去重
            Set<String> set = new LinkedHashSet<>(classpathEntries);
            List<String> classpath = new ArrayList<>(set);
            result.setClasspath(classpath);
        } catch (Exception exception) {
            // Any exception leaves the result with no classpath and no code set.
            LogUtil.error("get classpath failed", exception);
        }
        return result;
    }

    /**
     * 处理 LibraryEntry
     *
     * @param libEntry  LibraryEntry
     * @param paths     classpath list
     */
    private static void handleLibraryEntry(LibraryOrderEntry libEntry, List<String> paths) {
        // A failure on one library is logged and swallowed. Paths already added for that entry
        // stay in the list, and the caller goes on with the next entry.
        try {
            Library library = libEntry.getLibrary();
            if (library != null) {
                VirtualFile[] files = library.getFiles(OrderRootType.CLASSES);
                for (VirtualFile file : files) {
                    // Only class roots whose file type is binary are added. getLocalFile turns
                    // such a root into the local file that holds it.
                    if (file.getFileType().isBinary()) {
                        VirtualFile localFile = VfsUtil.getLocalFile(file);
                        paths.add(localFile.getPath());
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error("get jar path failed", e);
        }
    }

    /**
     * Joins paths with the platform separator, ";" on Windows and ":" elsewhere. For example,
     * ["out", "lib/a.jar"] on Windows gives "out;lib/a.jar". An empty list gives "".
     */
    private static String buildClasspathString(List<String> paths) {
        StringBuilder builder = new StringBuilder();
        try {
            for (int i = 0; i < paths.size(); i++) {
                if (i > 0) {
                    builder.append(File.pathSeparator);
                }
                builder.append(paths.get(i));
            }
        } catch (Exception e) {
            LogUtil.error("buildClasspathString fail" + e.getMessage());
        }
        return builder.toString();
    }


    /**
     * 检测当前文件的错误
     *
     * @param virtualFile 要检测的文件
     * @param project     当前项目
     * @return List<UTErrorMsg> 错误列表
     */
    public static List<UTErrorMsg> getErrorMsg(VirtualFile virtualFile, Project project) {
        List<UTErrorMsg> errorMsgs = new ArrayList<>();
        try {
            PsiManager psiManager = PsiManager.getInstance(project);
            // PSI lookup needs read access, so it is wrapped in a ReadAction.
            PsiFile psiFile = ReadAction.compute(() -> psiManager.findFile(virtualFile));
            errorMsgs = BuildUtil.getErrors(psiFile);
            LogUtil.info("errorMsgs{}", errorMsgs);
            return errorMsgs;
        } catch (Exception e) {
            // On any exception the list is returned as it stood before the failing step, normally
            // still empty.
            LogUtil.info("getErrorMsg{}", e.getMessage());
            return errorMsgs;
        }
    }

    /**
     * buildErrorMsg
     *
     * @param errorMsg List<UTErrorMsg>
     * @return String
     */
    public static String buildErrorMsg(List<UTErrorMsg> errorMsg) {
        StringBuilder msg = new StringBuilder();
        if (errorMsg == null || errorMsg.size() == 0) {
            return "";
        }
        for (UTErrorMsg utErrorMsg : errorMsg) {
            msg.append(utErrorMsg.toString());
        }
        return msg.toString();
    }

    /**
     * 提取错误信息
     *
     * @param psiFile PsiFile
     * @return List<CompileProblems>
     */
    public static List<CompileProblems> getProblems(PsiFile psiFile) {
        return getProblems(psiFile.getVirtualFile(), psiFile.getProject());
    }

    /**
     * 提取编译错误，支持在线程里运行
     *
     * @param virtualFile VirtualFile
     * @param project     Project
     * @return List<CompileProblems>
     */
    public static List<CompileProblems> getProblems(VirtualFile virtualFile, Project project) {
        LogUtil.info("getProblems start");
        // A null file gives an empty list instead of an exception.
        if (virtualFile == null) {
            LogUtil.info("getProblems null virtualFile");
            return new ArrayList<>();
        }
        try {
            PsiFile psiFile = ReadAction.compute(() -> {
                PsiManager psiManager = PsiManager.getInstance(project);
                return psiManager.findFile(virtualFile);
            });
            if (psiFile == null) {
                return new ArrayList<>();
            }
            DaemonCodeAnalyzer daemonCodeAnalyzer = DaemonCodeAnalyzer.getInstance(project);
            // Asks the daemon to re-highlight the file before its highlights are read below.
            daemonCodeAnalyzer.restart(psiFile);

            Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));

            // Highlights are fetched from WEAK_WARNING upward, but only ERROR severity passes the
            // check below.
            List<HighlightInfo> problems = getProblems(project, document);
            List<CompileProblems> problemsList = new ArrayList<>();
            for (HighlightInfo highlightInfo : problems) {
                if (highlightInfo.getSeverity().equals(HighlightSeverity.ERROR)) {
                    CompileProblems problem = new CompileProblems();
                    int startOffset = highlightInfo.getStartOffset();
                    int endOffset = highlightInfo.getEndOffset();

                    // Document line numbers are 0-based. An error on the first line gives 0 here
                    // and is reported as 1.
                    int startLine = document.getLineNumber(startOffset);
                    int endLine = document.getLineNumber(endOffset);

                    problem.setFile(virtualFile);
                    problem.setDescription(highlightInfo.getDescription());
                    // 行号转换为从 1 开始
                    problem.setStartLine(startLine + 1);
                    problem.setEndLine(endLine + 1);
                    //问题根据startLine获取对应行的代码
                    int lineStartOffset = document.getLineStartOffset(startLine);
                    int lineEndOffset = document.getLineEndOffset(startLine);
                    String codeLine = document.getText(new TextRange(lineStartOffset, lineEndOffset));
                    problem.setCodeLine(codeLine);
                    problemsList.add(problem);
                }
            }
            LogUtil.info("problemsList{}", problemsList);
            return problemsList;
        } catch (Exception e) {
            // Any failure, including one from a missing document, ends in an empty list.
            LogUtil.info("getProblems fail.", e);
            return new ArrayList<>();
        }
    }

    /**
     * 拼接编译错误问题
     *
     * @param problemsList List<CompileProblems>
     * @return String
     */
    public static String buildProblems(List<CompileProblems> problemsList) {
        StringBuilder msg = new StringBuilder();
        if (problemsList == null || problemsList.size() == 0) {
            return "";
        }
        for (CompileProblems problems : problemsList) {
            // Each problem becomes one line of the form "startLine//code//description". For
            // example: "12//int x = ;//';' expected".
            String problem = problems.getStartLine() + "//" + problems.getCodeLine() + "//" + problems.getDescription();
            msg.append(problem);
            msg.append(System.lineSeparator());
        }
        LogUtil.info("problems msg {}", problemsList);
        return msg.toString();
    }

    /**
     * getProblems
     *
     * @param project  Project
     * @param document Document
     * @return List<HighlightInfo>
     */
    public static List<HighlightInfo> getProblems(Project project, Document document) {
        return getProblems(project, document, HighlightSeverity.WEAK_WARNING);
    }

    /**
     * getProblems
     *
     * @param project     Project
     * @param document    Document
     * @param minSeverity minimum severity of the returned highlights
     * @return List<HighlightInfo>
     */
    public static List<HighlightInfo> getProblems(Project project, Document document, HighlightSeverity minSeverity) {
        return ReadAction.compute(() -> {
            // A document that is not writable yields no highlights at all.
            if (!document.isWritable()) {
                return Collections.emptyList();
            }
            return DaemonCodeAnalyzerImpl.getHighlights(document, minSeverity, project);
        });
    }

    /**
     * 获取文件中的错误
     *
     * @param psiFile PsiFile
     * @return errorList list
     */
    public static List<UTFixErrorsMsg> getUTFixErrors(PsiFile psiFile) {
        String psiFilePath = psiFile.getContainingFile().getVirtualFile().getPath();
        List<CodeSmellInfo> codeSmells = getCodeSmellInfos(psiFile);
        List<UTFixErrorsMsg> errorList = new ArrayList<>();

        // Get total number of lines in the file for validation
        int totalLines = psiFile.getText().split("\n").length;

        // 将错误和详细信息放入列表中
        codeSmells.stream()
            .filter(codeSmellInfo -> codeSmellInfo.getSeverity().equals(HighlightSeverity.ERROR))
            .forEach(codeSmellInfo -> {
                String errorMsg = CompileUtil.generateFullErrorMsg(psiFilePath, codeSmellInfo);
                String errorInfo = codeSmellInfo.getDescription();
                int startLineNum = codeSmellInfo.getStartLine() + 1; // IntelliJ returns line numbers starting from 0, converting to 1-based

                // Validate line number is within file bounds
                if (startLineNum > 0 && startLineNum <= totalLines) {
                    UTFixErrorsMsg utErrorMsg = new UTFixErrorsMsg();
                    utErrorMsg.setStartErrorLineNum(startLineNum);
                    utErrorMsg.setStartErrorColNum(codeSmellInfo.getStartColumn());
                    utErrorMsg.setErrorInfo(errorInfo);
                    utErrorMsg.setProcessedErrorMsg(errorMsg);
                    errorList.add(utErrorMsg);
                } else {
                    // Log invalid line number for debugging
                    LogUtil.error(String.format(
                        Locale.ROOT,
                        "Invalid line number %d detected for error '%s' in file %s. File has only %d lines.",
                        startLineNum, errorInfo, psiFile.getName(), totalLines
                    ));
                }
            });
        return errorList;
    }

    /**
     * Return a detailed list of CodeSmellInfo
     *
     * @param psiFile PsiFile
     * @return List<CodeSmellInfo>
     */
    public static List<CodeSmellInfo> getCodeSmellInfos(PsiFile psiFile) {
        // Get the Project instance
        Project project = psiFile.getProject();

        // Get the CodeSmellDetector instance
        CodeSmellDetector codeSmellDetector = CodeSmellDetector.getInstance(project);

        // Create a list of virtual files to analyze
        List<VirtualFile> list = new ArrayList<>();
        list.add(psiFile.getVirtualFile());

        // Find code smells in the specified files
        LogUtil.info("in_findCodeSmells");
        long start = System.currentTimeMillis();
        // Runs the detector on this single file only. The elapsed milliseconds are logged so slow
        // analysis shows up.
        List<CodeSmellInfo> codeSmells = codeSmellDetector.findCodeSmells(list);
        long end = System.currentTimeMillis();
        LogUtil.info("out_findCodeSmells: {}", (end - start));
        return codeSmells;
    }

    /**
     * Generate full msg of error
     *
     * @param filePath      target file name
     * @param codeSmellInfo    error info
     * @return full error msg
     */
    @NotNull
    public static String generateFullErrorMsg(@NotNull String filePath, @NotNull CodeSmellInfo codeSmellInfo) {
        // Extract 1-based line number from CodeSmellInfo
        int lineNumber = codeSmellInfo.getStartLine() + 1; // IntelliJ returns line numbers starting from 0
        int columnNumber = codeSmellInfo.getStartColumn();
        String description = codeSmellInfo.getDescription();

        // Get line content using getLineStartOffset
        String lineContent = getLineContent(codeSmellInfo);

        // Build complete error message with proper formatting
        StringBuilder errorMsg = new StringBuilder();
        // Produces "path:line: error: description", then, when the line text is known, the line
        // (trailing whitespace trimmed) and a caret line. For example, column 4 puts four spaces
        // after the two tabs and before "^".
        errorMsg.append(filePath).append(":").append(lineNumber).append(": error: ")
            .append(description).append("\n");

        // Add line content and caret indicator
        if (!lineContent.isEmpty()) {
            errorMsg.append("\t\t").append(lineContent).append("\n");
            errorMsg.append("\t\t");
            for (int i = 0; i < columnNumber; i++) {
                errorMsg.append(" ");
            }
            errorMsg.append("^\n");
        }

        return errorMsg.toString();
    }

    /**
     * Get content of the specified line using getLineStartOffset
     *
     * @param codeSmellInfo CodeSmellInfo containing file and line information
     * @return String line content
     */
    private static String getLineContent(@NotNull CodeSmellInfo codeSmellInfo) {
        // Any failure in looking up the line, such as a line number outside the document, gives
        // "", which makes the caller leave out the caret block.
        try {
            // codeSmellInfo.getStartLine() returns 0-based line number
            int lineNumber = codeSmellInfo.getStartLine(); // IntelliJ returns line numbers starting from 0

            // Get Document from CodeSmellInfo
            Document document = codeSmellInfo.getDocument();

            // Get line start offset using getLineStartOffset (0-based line number)
            int lineStartOffset = document.getLineStartOffset(lineNumber);
            int lineEndOffset = document.getLineEndOffset(lineNumber);

            // Extract the line content
            CharSequence text = document.getImmutableCharSequence();
            // Only trailing whitespace is trimmed, so that the caret, placed by column, stays under
            // its character.
            return text.subSequence(lineStartOffset, lineEndOffset).toString().stripTrailing();
        } catch (Exception e) {
            // Return empty string if line content cannot be retrieved
            return "";
        }
    }

    public static List<UTErrorMsg> getErrors(PsiFile psiFile) {
        List<CodeSmellInfo> codeSmells = getCodeSmellInfos(psiFile);
        List<UTErrorMsg> errorList = new ArrayList<>();

        // Get total number of lines in the file for validation
        int totalLines = psiFile.getText().split("\n").length;

        // 将错误和详细信息放入列表中
        codeSmells.stream()
            .filter(codeSmellInfo -> codeSmellInfo.getSeverity().equals(HighlightSeverity.ERROR))
            .forEach(codeSmellInfo -> {
                String errorInfo = codeSmellInfo.getDescription();
                // Line numbers are turned 1-based and checked against the split line count, the
                // same way as in getUTFixErrors.
                int startLineNum = codeSmellInfo.getStartLine() + 1; // IntelliJ returns line numbers starting from 0, converting to 1-based

                // Validate line number is within file bounds
                if (startLineNum > 0 && startLineNum <= totalLines) {
                    UTErrorMsg utErrorMsg = new UTErrorMsg();
                    utErrorMsg.setLineNum(startLineNum);

                    // Index startLineNum - 1 is within range because of the bounds check above.
                    String lineCode = psiFile.getText().split("\n")[startLineNum - 1].trim();
                    utErrorMsg.setErrorLine(lineCode);

                    utErrorMsg.setErrorInfo(errorInfo);

                    // Format is "line//code // info", with spaces around the second separator
                    // only. For example: "7//foo(); // cannot find symbol".
                    utErrorMsg.setErrorMsg(startLineNum + "//" + lineCode + " // " + errorInfo);
                    errorList.add(utErrorMsg);
                } else {
                    // Log invalid line number for debugging
                    LogUtil.error(String.format(
                        Locale.ROOT,
                        "Invalid line number %d detected for error '%s' in file %s. File has only %d lines.",
                        startLineNum, errorInfo, psiFile.getName(), totalLines
                    ));
                }
            });
        return errorList;
    }

    /**
     * get error in process
     *
     * @param psiFile PsiFile
     * @return List<UTErrorMsg>
     */
    public static List<UTErrorMsg> getErrorsInProcess(PsiFile psiFile) {
        List<UTErrorMsg> errorList = new ArrayList<>();
        // getErrors is handed to the project's progress runner, and its results are appended to
        // errorList from inside that task.
        ProcessUtil.runProcessWithProgressSynchronously(psiFile.getProject(),
            () -> errorList.addAll(getErrors(psiFile)));
        return errorList;
    }

    /**
     * 追加记录
     *
     * @param psiFile   PsiFile
     * @param errorList List<UTErrorMsg>
     */
    public static void checkErrors(PsiFile psiFile, List<UTErrorMsg> errorList) {
        // The set of known lines is built once, before anything is appended. So every new error on
        // a line not already present is added, including several on the same new line.
        Set<Integer> lineNums = errorList.stream().map(UTErrorMsg::getLineNum).collect(Collectors.toSet());
        List<UTErrorMsg> errors = BuildUtil.getErrors(psiFile);
        errors.stream().filter(e -> !lineNums.contains(e.getLineNum()))
            .forEach(errorList::add);
    }
    /**
     * 获取缺陷
     *
     * @param psiFile PsiFile
     * @return List<UTErrorMsg>
     */
    public static List<UTErrorMsg> getCompileErrors(PsiFile psiFile) {
        List<UTErrorMsg> compileErrors = new ArrayList<>();
        List<CompileProblems> problemsList = getProblems(psiFile);
        // Returns at once, with no errors, when the daemon reports no ERROR-level problem for the file.
        if (problemsList.isEmpty()) {
            return compileErrors;
        }
        // On the event dispatch thread the errors are gathered by calling getErrors directly. On
        // other threads they go through getErrorsInProcess.
        if (ApplicationManager.getApplication().isDispatchThread()) {
            compileErrors.addAll(getErrors(psiFile));
        } else {
            compileErrors.addAll(getErrorsInProcess(psiFile));
        }
        return compileErrors;
    }
}
