/*
 * Reads tagged parts of a reply text (fix_dt, file_path, write_to_file with path and content,
 * plan, fix_time, or a Java code fence) and turns them into JSON arguments with a path and a diff
 * or content, handed to a caller's consumer. Files are formatted, merged and saved through the
 * IntelliJ PSI, document and virtual file APIs, with every change made inside a write command. The
 * output methods do nothing until the text ends with the expected closing tag or fence. The code
 * generation methods also store the generated test text and its line count in the project's
 * DTAgentPersistentState and WorkFlowContext. Further helpers renumber the lines of code text and
 * split parameter type lists.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.bean.TriConsumer;
import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.FileParam;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.codeStyle.CodeStyleManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static patterns and static methods and keeps no state of its own; per-project state
 * is read from and written to WorkFlowContext and DTAgentPersistentState.
 */
public class ContentUtil {
    /**
     * DOTALL lets the body span lines, and the lazy group makes the first closing tag end the
     * match.
     */
    private static final Pattern FIXDTPATTERN = Pattern.compile("<fix_dt>(.*?)</fix_dt>", Pattern.DOTALL);
    private static final Pattern FIXPATHPATTERN = Pattern.compile("<file_path>(.*?)</file_path>", Pattern.DOTALL);
    /**
     * Matches from the first fix_dt opening tag to the end of the text, leaving off a trailing
     * unclosed end tag such as "</fix", so an unterminated block can still be read.
     */
    private static final Pattern FIXDTPARTPATTERN = Pattern.compile("<fix_dt>([\\s\\S]*?)(?:</[a-zA-Z]*)?$",
        Pattern.DOTALL);
    private static final Pattern FIXTIMEPATTERN = Pattern.compile("<fix_time>(.*?)</fix_time>", Pattern.DOTALL);
    private static final Pattern PLANPATTERN = Pattern.compile("<plan>(.*?)</plan>", Pattern.DOTALL);
    /**
     * Anchored at the line start: matches a line number prefix such as "12: ", so text that is
     * already numbered is not numbered twice.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\d+:\\s*");

    /**
     * extractTagContent
     *
     * @param content string
     * @param tagName string
     * @return String
     */
    public static String extractTagContent(String content, String tagName) {
        // Null or empty content or tag name gives "".
        if (content == null || tagName == null || content.isEmpty() || tagName.isEmpty()) {
            return "";
        }
        String startTag = "<" + tagName + ">";
        String endTag = "</" + tagName + ">";

        int startIndex = content.indexOf(startTag);
        if (startIndex == -1) {
            return "";
        }

        // The end tag is searched only after the start tag, so the first pair wins; for example
        // "<path> a/B.java </path>" gives "a/B.java", and a missing end tag gives "".
        int endIndex = content.indexOf(endTag, startIndex + startTag.length());
        if (endIndex == -1) {
            return "";
        }

        return content.substring(startIndex + startTag.length(), endIndex).trim();
    }


    /**
     * getContentLine
     *
     * @param content string
     * @return String
     */
    public static String getContentLine(String content) {
        if (StringUtils.isNotBlank(content)) {
            // Trimming first keeps trailing newlines from counting; for example "a\nb\n" gives
            // "2", and CRLF text counts the same because it splits on \n. Blank or null content
            // gives "0".
            String[] split = content.trim().split("\n");
            return String.valueOf(split.length);
        }
        return "0";
    }

    /**
     * formatJavaFile
     *
     * @param filePath string
     * @param project project
     */
    public static void formatJavaFile(String filePath, Project project) {
        LogUtil.info("Enter formatJavaFile with path: {}", filePath);
        VirtualFile file = FileUtil.getFileByPath(filePath, project);
        if (file != null && file.exists()) {
            // The extension is compared case-insensitively with the Java language value; a file
            // without an extension fails the check and is left alone.
            if (!Language.JAVA.getValue().equalsIgnoreCase(file.getExtension())) {
                LogUtil.info("File is not a Java file: " + filePath);
                return;
            }
            // get psiFile
            PsiManager psiManager = PsiManager.getInstance(project);
            PsiFile psiFile = psiManager.findFile(file);
            // The instanceof check is also false when findFile returns null.
            if (!(psiFile instanceof PsiJavaFile)) {
                LogUtil.info("Invalid Java file: " + filePath);
                return;
            }
            // format
            WriteCommandAction.runWriteCommandAction(project, () -> {
                try {
                    // Committing first makes the PSI reflect the document's unsaved text before it
                    // is reformatted; with no document, every document is committed instead.
                    Document document = psiFile.getViewProvider().getDocument();
                    if (document != null) {
                        LogUtil.info("Document found for {}", document);
                        PsiDocumentManager.getInstance(project).commitDocument(psiFile.getViewProvider().getDocument());
                    } else {
                        LogUtil.info("All Document {}", document);
                        PsiDocumentManager.getInstance(project).commitAllDocuments();
                    }
                    String oriContent = psiFile.getText();
                    CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(project);
                    // Reformats the whole file; the SHA-256 of the text before and after is logged
                    // so a change made by formatting shows in the log without printing the file.
                    codeStyleManager.reformat(psiFile, true);
                    // debug
                    LogUtil.info("oriHash {}, formatHash {}", encryptSHA256Hash(oriContent),
                            encryptSHA256Hash(psiFile.getText()));
                    // refresh in case
                    file.refresh(false, false);
                    // Refreshes the file and then its file system synchronously, since both calls
                    // pass false for asynchronous.
                    psiFile.getVirtualFile().getFileSystem().refresh(false);
                } catch (Exception e) {
                    // Any failure inside the write command is only logged, so the caller gets no
                    // signal that formatting failed.
                    LogUtil.error("Failed to format file", e);
                }
            });
        } else {
            LogUtil.info("File not found" + filePath);
        }
    }


    /**
     * getFixDtContent
     *
     * @param questionText string
     * @return String
     */
    public static String getFixDtContent(String questionText) {
        // A complete fix_dt pair is tried first. Every occurrence of "{\"changes\":[" and "]}" is
        // removed, not only the outer wrapper, so "{\"changes\":[{\"a\":1}]}" gives "{\"a\":1".
        Matcher matcher = FIXDTPATTERN.matcher(questionText);
        if (matcher.find()) {
            return matcher.group(1).trim().replace("{\"changes\":[", "").replace("]}", "");
        }

        // Fallback for an unclosed block: "<fix_dt>{\"changes\":[x]}</fix" gives "x".
        Matcher partialMatcher = FIXDTPARTPATTERN.matcher(questionText);
        if (partialMatcher.find()) {
            return partialMatcher.group(1).trim().replace("{\"changes\":[", "").replace("]}", "");
        }

        return "";
    }

    /**
     * getFixDt
     *
     * @param questionText string
     * @return String
     */
    public static String getFixDt(String questionText) {
        Matcher matcher = FIXDTPATTERN.matcher(questionText);
        if (matcher.find()) {
            // Unlike getFixDtContent, the JSON wrapper is kept as it is.
            return matcher.group(1).trim();
        }
        return "";
    }

    /**
     * getFixFilePath
     *
     * @param questionText string
     * @return String
     */
    public static String getFixFilePath(String questionText) {
        // Only the first file_path pair is read; without one the result is "".
        Matcher matcher = FIXPATHPATTERN.matcher(questionText);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return "";
    }

    /**
     * replaceSymbol
     *
     * @param text string
     * @return String
     */
    public static String replaceSymbol(String text) {
        // Null or empty text gives "".
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        // Each entity is decoded in a single pass, and &amp; is handled after &lt; and &gt;, so
        // "&amp;lt;" becomes "&lt;" and not "<"; double-encoded text loses only one level.
        // Carriage returns are removed, so CRLF text comes out as LF.
        text = text.replaceAll("&nbsp;", " ")
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">")
                .replaceAll("&amp;", "&")
                .replaceAll("&quot;", "\"")
                .replaceAll("&apos;", "'")
                .replaceAll("&#160;", " ")
                .replaceAll("&#60;", "<")
                .replaceAll("&#62;", ">")
                .replaceAll("&#38;", "&")
                .replaceAll("&#34;", "\"")
                .replaceAll("&#39;", "'")
                .replace("\r", "");
        return text;
    }

    /**
     * getCompileFixOutPut
     *
     * @param questionText string
     * @param project      project
     * @param consumer     consumer
     */
    public static void getCompileFixOutPut(String questionText, Project project, Consumer<JSONObject> consumer) {
        // validate file_path
        if (!questionText.endsWith("</file_path>")) {
            // Returns with no side effect until the text ends with the closing file_path tag;
            // questionText must not be null.
            return;
        }
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        TriConsumer<Project, JSONObject, String> procedureMessage = context.getProcedureMessage();
        // The progress message is sent before anything in the reply is parsed.
        procedureMessage.accept(project, ConvertUtil.getProcedure(2), "Repair completed");

        // Get the fix content
        String fixContent = ContentUtil.getFixDt(questionText);

        // Get the original file path
        String fixPath = ContentUtil.getFixFilePath(questionText);
        LogUtil.info("fixPath: {}", fixPath);
        // The path is mapped to its test file, e.g. "src/main/java/a/Foo.java" becomes
        // "src/test/java/a/FooTest.java"; a path already ending in Test.java only has main swapped
        // for test.
        if (fixPath.endsWith("Test.java")) {
            fixPath = fixPath.replace("/main/", "/test/");
        } else {
            fixPath = fixPath.replace("/main/", "/test/").replace(".java", "Test.java");
        }
        // Confirm that the file path is correct
        fixPath = FileUtil.checkFilePath(project, fixPath);
        // The current test file text is read and its entities are decoded, so it matches the
        // decoded change text built from it below.
        VirtualFile virtualFile = FileUtil.getFileByPath(fixPath, project);
        String fileContent = FileUtil.getFileContent(virtualFile, project);
        fileContent = ContentUtil.replaceSymbol(fileContent);

        // Block replace
        String changeContent = ReplaceBlockUtil.getChangeContent(fixContent, fileContent);
        // The merged change text is decoded the same way as the file text it was built from.
        changeContent = ContentUtil.replaceSymbol(changeContent);
        // The whole file text is the SEARCH block and no line breaks are added around the markers;
        // a file "A" and change "B" give "<<<<<<< SEARCHA=======B>>>>>>> REPLACE".
        String replaceDiff = "<<<<<<< SEARCH" + fileContent + "=======" + changeContent + ">>>>>>> REPLACE";
        LogUtil.info(
                "After Block Replace. fixPath: {}, virtualFile: {}, fileContent.exists: {}, changeContent: {}, "
                        + "replaceDiff: {}",
                fixPath, virtualFile, fileContent, changeContent, replaceDiff);
        // The consumer receives an object with the keys "path" and "diff".
        JSONObject argument = new JSONObject();
        argument.put("path", fixPath);
        argument.put("diff", replaceDiff);
        consumer.accept(argument);
    }

    /**
     * getCodeGenerationOutPut
     *
     * @param questionText string
     * @param project      project
     * @param consumer     consumer
     * @return boolean
     */
    public static boolean getCodeGenerationOutPut(String questionText, Project project,
        Consumer<JSONObject> consumer) {
        // Returns false while the write_to_file tag is not yet closed, true when the target file
        // is missing or empty (content stored, nothing merged or sent), and false after the
        // consumer has been called.
        if (!questionText.endsWith("</write_to_file>")) {
            return false;
        }
        String filePath = extractTagContent(questionText, "path");
        // Confirm that the file path is correct
        filePath = FileUtil.checkFilePath(project, filePath);
        // The content is decoded before it is stored or merged.
        String testContent = extractTagContent(questionText, "content");
        testContent = ContentUtil.replaceSymbol(testContent);
        // The generated text and its line count are stored before any file check, so they are set
        // on the true returns as well.
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        instance.setWriteToFileContent(testContent);
        instance.setWriteToFileLine(ContentUtil.getContentLine(testContent));
        WorkFlowContext.getInstance(project).setTestFileContent(testContent);
        // Merge test file
        VirtualFile virtualFile = FileUtil.getFileByPath(filePath, project);
        if (virtualFile == null) {
            LogUtil.info("oriFile is not exist");
            return true;
        }
        String oriContent = FileUtil.getFileContent(virtualFile, project);
        if (StringUtils.isEmpty(oriContent)) {
            LogUtil.info("oriContent is empty");
            return true;
        }
        // The merge works on two temporary PSI files built from the texts, so the file on disk is
        // not changed here.
        PsiFile tempOriPsiFile =
                com.huawei.utcore.common.utils.PsiFileUtil.createPsiJavaFile(project, "TempOriCodeGenerationFile.java",
                        oriContent);
        PsiFile tempTestPsiFile =
                com.huawei.utcore.common.utils.PsiFileUtil.createPsiJavaFile(project, "TempTestCodeGenerationFile.java",
                        testContent);
        if ((tempOriPsiFile instanceof PsiJavaFile) && (tempTestPsiFile instanceof PsiJavaFile)) {
            // The merge runs in a write command because it edits PSI; any Throwable from it is
            // only logged and the output is still sent.
            WriteCommandAction.runWriteCommandAction(project, () -> {
                try {
                    PostProcessUtil.mergeTestFile((PsiJavaFile) tempOriPsiFile, (PsiJavaFile) tempTestPsiFile);
                } catch (Throwable e) {
                    LogUtil.error("mergeTestFile ", e);
                }
            });
        }
        JSONObject argument = new JSONObject();
        argument.put("path", filePath);
        // The content sent is the temporary original file's text after the merge call, decoded
        // again; when either temporary file is not a Java PSI file the merge is skipped and the
        // unmerged original text is sent.
        argument.put("content", ContentUtil.replaceSymbol(tempOriPsiFile.getText()));
        consumer.accept(argument);
        return false;
    }

    /**
     * getCodeGenerationOutPutV2
     *
     * @param questionText string
     * @param project      project
     * @param consumer     consumer
     * @return boolean
     */
    public static boolean getCodeGenerationOutPutV2(String questionText, Project project,
        Consumer<JSONObject> consumer) {
        // Text shorter than the seven characters of the opening fence, such as a lone closing
        // fence, is not taken as a reply.
        if (questionText.length() < "```java".length()) {
            return false;
        }
        // Waits until the text ends with a closing fence.
        if (!questionText.endsWith("```")) {
            return false;
        }
        // The target path comes from the workflow context, not from the reply.
        String filePath = WorkFlowContext.getInstance(project).getTestFilePath();
        // Entities are decoded before the fence markers are stripped.
        String testContent = removeJavaMD(ContentUtil.replaceSymbol(questionText));
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        instance.setWriteToFileContent(testContent);
        instance.setWriteToFileLine(ContentUtil.getContentLine(testContent));
        WorkFlowContext.getInstance(project).setTestFileContent(testContent);
        // Merge test file
        VirtualFile virtualFile = FileUtil.getFileByPath(filePath, project);
        if (virtualFile == null) {
            LogUtil.info("oriFile is not exist");
            return true;
        }
        String oriContent = FileUtil.getFileContent(virtualFile, project);
        if (StringUtils.isEmpty(oriContent)) {
            LogUtil.info("oriContent is empty");
            return true;
        }
        PsiFile tempOriPsiFile =
                com.huawei.utcore.common.utils.PsiFileUtil.createPsiJavaFile(project, "TempOriCodeGenerationFile.java",
                        oriContent);
        PsiFile tempTestPsiFile =
                com.huawei.utcore.common.utils.PsiFileUtil.createPsiJavaFile(project, "TempTestCodeGenerationFile.java",
                        testContent);
        if ((tempOriPsiFile instanceof PsiJavaFile) && (tempTestPsiFile instanceof PsiJavaFile)) {
            WriteCommandAction.runWriteCommandAction(project, () -> {
                try {
                    PostProcessUtil.mergeTestFile((PsiJavaFile) tempOriPsiFile, (PsiJavaFile) tempTestPsiFile);
                } catch (Throwable e) {
                    LogUtil.error("mergeTestFile ", e);
                }
            });
        }
        JSONObject argument = new JSONObject();
        argument.put("path", filePath);
        argument.put("content", ContentUtil.replaceSymbol(tempOriPsiFile.getText()));
        consumer.accept(argument);
        // Same return rules as getCodeGenerationOutPut: false on success, true when the target
        // file is missing or empty.
        return false;
    }

    /**
     * removeJavaMD
     *
     * @param input string
     * @return String
     */
    public static String removeJavaMD(String input) {
        // Trims first and then removes every fence marker anywhere, including inside the code; the
        // result is not trimmed again, so "```java\nclass A {}\n```" gives "\nclass A {}\n".
        String output = input.trim();
        return output.replace("```java", "").replace("```", "");
    }

    /**
     * getFixTime
     *
     * @param questionText string
     * @return String
     */
    public static String getFixTime(String questionText) {
        Matcher matcher = FIXTIMEPATTERN.matcher(questionText);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        // "0" is returned when no fix_time pair is present.
        return "0";
    }

    /**
     * getPlan
     *
     * @param questionText string
     * @return String
     */
    public static String getPlan(String questionText) {
        Matcher matcher = PLANPATTERN.matcher(questionText);
        if (matcher.find()) {
            // Only the first plan pair is read; without one the result is "".
            return matcher.group(1).trim();
        }
        return "";
    }

    /**
     * encryptSHA256Hash
     *
     * @param message string
     * @return String
     */
    public static String encryptSHA256Hash(String message) {
        try {
            // The 32-byte digest of the UTF-8 bytes is Base64 encoded into a 44-character string;
            // if hashing fails, the input is returned unchanged.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] inputBytes = message.getBytes(StandardCharsets.UTF_8);
            md.update(inputBytes);
            return Base64.getEncoder().encodeToString(md.digest());
        } catch (Exception e) {
            LogUtil.error("encryptSHA256Hash error,errorMsg:{}", e.getMessage(), e);
            return message;
        }
    }

    /**
     * getParamTypes
     *
     * @param paramTypes string
     * @return List<String>
     */
    public static List<String> getParamTypes(String paramTypes) {
        List<String> paramList = new ArrayList<>();
        StringBuilder currentParam = new StringBuilder();
        // Commas count as separators only at generic depth 0, so "Map<String, List<Integer>>, int"
        // gives ["Map<String, List<Integer>>", "int"].
        int genericDepth = 0;
        for (char c : paramTypes.toCharArray()) {
            if (c == '<') {
                genericDepth++;
            }
            if (c == '>') {
                genericDepth--;
            }
            if (c == ',' && genericDepth == 0) {
                paramList.add(currentParam.toString().trim());
                currentParam.setLength(0);
            } else {
                currentParam.append(c);
            }
        }
        // The last segment is always added, so "" gives [""] and a trailing comma gives a final
        // ""; paramTypes must not be null.
        paramList.add(currentParam.toString().trim());
        return paramList;
    }

    /**
     * saveFileContent
     *
     * @param filePath    string
     * @param fileContent string
     * @param project     project
     */
    public static void saveFileContent(String filePath, String fileContent, Project project) {
        // The file written is the one FileParam's getTestVirtualFile returns for this project and
        // path.
        FileParam fileParam = new FileParam(project, filePath);

        // VirtualFile get
        try {
            VirtualFile virtualFile = fileParam.getTestVirtualFile();
            if (virtualFile == null) {
                LogUtil.info("[saveFileContent] VirtualFile is null");
                return;
            }

            // Writes the UTF-8 bytes straight to the virtual file, replacing its whole content,
            // with no Document involved.
            WriteCommandAction.runWriteCommandAction(project, () -> {
                try {
                    // overwrite file content
                    virtualFile.setBinaryContent(fileContent.getBytes(StandardCharsets.UTF_8));
                } catch (Exception e1) {
                    // Thrown on to the catch below, so that no success is logged.
                    throw new IllegalStateException("saveFile failed", e1);
                }
            });
            LogUtil.info("[saveFileContent] File saved successfully to {}", fileContent);
        } catch (Exception e) {
            // Failures, including the one rethrown from the write command, are only logged.
            LogUtil.error("saveFileContent: ", e);
        }
    }

    /**
     * formatJavaCode
     *
     * @param code    string
     * @param project project
     * @return string
     */
    public static String formatJavaCode(String code, Project project) {
        // Create a PsiJavaFile
        PsiFile psiFile =
                com.huawei.utcore.common.utils.PsiFileUtil.createPsiJavaFile(project, "tempFormatJavaCode.java", code);

        // The temporary PSI file is not tied to any file on disk; reformatting edits PSI, so it
        // runs in a write command, and its formatted text is returned.
        return WriteCommandAction.writeCommandAction(project).compute(() -> {
            CodeStyleManager.getInstance(project).reformat(psiFile, true);
            return psiFile.getText();
        });
    }

    /**
     * saveDocumentContentByOriRelativePath
     *
     * @param filePath    string
     * @param fileContent string
     * @param project     project
     */
    public static void saveDocumentContentByOriRelativePath(String filePath, String fileContent, Project project) {
        FileParam fileParam = new FileParam(project, filePath);
        // A null test file is caught and logged by the check in saveDocumentContent.
        saveDocumentContent(fileParam.getTestVirtualFile(), fileContent, project);
    }

    /**
     * saveDocumentContent
     *
     * @param virtualFile virtualFile
     * @param fileContent string
     * @param project     project
     */
    public static void saveDocumentContent(VirtualFile virtualFile, String fileContent, Project project) {
        // VirtualFile get
        try {
            // Null, invalid or directory files are logged and skipped.
            if (virtualFile == null || !virtualFile.isValid() || virtualFile.isDirectory()) {
                LogUtil.error("[saveDocument] Invalid virtualFile: " + virtualFile);
                return;
            }
            // Get Document with read access
            FileDocumentManager fileDocManager = FileDocumentManager.getInstance();
            // The document is fetched in a read action; a null result means the platform has no
            // text document for the file.
            Document document = ReadAction.compute(() -> fileDocManager.getDocument(virtualFile));
            if (document == null) {
                LogUtil.error("[saveDocument] Document not found for: " + virtualFile.getPath());
                return;
            }
            WriteCommandAction.runWriteCommandAction(project, () -> {
                try {
                    // All documents are committed so PSI and documents agree before the text is
                    // replaced, and read-only is cleared so setText can edit the document;
                    // saveDocument then writes it to disk.
                    PsiDocumentManager.getInstance(project).commitAllDocuments();
                    document.setReadOnly(false);
                    // replace document text
                    document.setText(fileContent);
                    // save file
                    fileDocManager.saveDocument(document);
                } catch (Exception e1) {
                    // Thrown on to the catch below, so that no success is logged.
                    throw new IllegalStateException("saveDocument failed", e1);
                }
            });
            // Logged only when the write command threw nothing.
            LogUtil.info("[saveDocumentContent] File saved successfully to {}", fileContent);
        } catch (Exception e) {
            LogUtil.error("saveDocumentContent: ", e);
        }
    }

    /**
     * saveDocumentContent
     *
     * @param testFile    testFile
     * @param fileContent string
     */
    public static void saveDocumentContent(PsiFile testFile, String fileContent) {
        // testFile must not be null; a PSI file with no virtual file gets a null here, which the
        // overload logs and skips.
        saveDocumentContent(testFile.getVirtualFile(), fileContent, testFile.getProject());
    }

    /**
     * Joins the list with the system line separator.
     *
     * @param list list
     * @return string
     */
    public static String buildStringList(List<String> list) {
        // A null or empty list gives "".
        if (CollectionUtils.isEmpty(list)) {
            return "";
        }
        return String.join(System.lineSeparator(), list);
    }

    /**
     * Lower-cases the first character.
     *
     * @param input String input ClassName or MethodName
     * @return String
     */
    public static String convertToCamelCase(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        char firstChar = Character.toLowerCase(input.charAt(0));
        // Null and empty input come back unchanged; "MyClass" gives "myClass", and one character
        // is simply lower-cased.
        if (input.length() == 1) {
            return String.valueOf(firstChar);
        } else {
            return firstChar + input.substring(1);
        }
    }

    /**
     * Renumbers the lines starting at 1, dropping any existing "N: " prefix.
     *
     * @param fixedCode new Code
     * @return String
     */
    public static String addLineNumber(String fixedCode) {
        // The break string from CommonContentUtil is used both as the split pattern and as the
        // joiner. Split without a limit drops trailing empty lines, so "5: a\nb\n" gives "1: a\n2:
        // b".
        String lineBreak = CommonContentUtil.getLineBreak(fixedCode);
        String[] lines = fixedCode.split(lineBreak);
        StringBuilder renumberedCode = new StringBuilder();

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            Matcher matcher = NUMBER_PATTERN.matcher(line);
            if (matcher.find()) {
                // Any line starting with digits and a colon loses that prefix, even if it belongs
                // to the code.
                line = line.substring(matcher.end());
            }
            renumberedCode.append(i + 1).append(": ").append(line).append(lineBreak);
        }
        // Trim removes the final separator added after the last line.
        return renumberedCode.toString().trim();
    }

    /**
     * addLineNumberToMethod
     *
     * @param psiMethod psiMethod
     * @param psiFile   psiFile
     * @return String
     */
    public static String addLineNumberToMethod(PsiMethod psiMethod, PsiFile psiFile) {
        if (psiMethod == null || psiFile == null) {
            return "";
        }
        TextRange methodRange = psiMethod.getTextRange();
        // Without a text range, the method text is returned with no numbers.
        if (methodRange == null) {
            return psiMethod.getText();
        }
        // Texts are read in read actions, and the method's first line number is derived from its
        // start offset in the file text, so the numbers match the file's lines.
        String fileText = ReadAction.compute(psiFile::getText);
        int methodStartOffset = methodRange.getStartOffset();
        int methodStartLine = getLineNumberFromOffset(fileText, methodStartOffset);
        String methodText = ReadAction.compute(psiMethod::getText);
        return addLineNumberToText(methodText, methodStartLine);
    }

    private static int getLineNumberFromOffset(String testCode, int offset) {
        if (offset < 0 || offset > testCode.length()) {
            return 1;
        }
        String lineBreak = CommonContentUtil.getLineBreak(testCode);
        String[] lines = testCode.substring(0, offset).split(lineBreak, -1);
        return lines.length;
    }

    private static String addLineNumberToText(String testCode, int startLine) {
        String lineBreak = CommonContentUtil.getLineBreak(testCode);
        // The -1 limit keeps trailing empty lines so they are numbered too; the final trim removes
        // the last separator.
        String[] lines = testCode.split(lineBreak, -1);
        StringBuilder renumberedCode = new StringBuilder();

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            Matcher matcher = NUMBER_PATTERN.matcher(line);
            if (matcher.find()) {
                line = line.substring(matcher.end());
            }
            renumberedCode.append(startLine + i).append(": ").append(line).append(lineBreak);
        }

        return renumberedCode.toString().trim();
    }

    /**
     * calculateToken
     *
     * @param content String
     * @return int
     */
    public static int calculateToken(String content) {
        return 0;
    }
}
