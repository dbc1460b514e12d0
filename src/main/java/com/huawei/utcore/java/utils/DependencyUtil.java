/*
 * Makes sure a module's pom.xml declares test-scope dependencies for the chosen test and mock
 * frameworks. addDependency finds the method's module in a read action and works out which
 * required coordinates are neither among the module's libraries nor already in the pom. It asks
 * the user through ConfirmDialog, then calls addDependencyWithoutConfirm and, if that wrote
 * anything, triggers a Maven re-import. The pom is edited as plain text: insertDependencies scans
 * tags with a regex to find the project-level dependencies element and splices generated XML into
 * it.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.idea.maven.project.MavenProject;
import org.jetbrains.idea.maven.project.MavenProjectsManager;

/**
 * 测试依赖工具类：保证模块的pom.xml中有所选测试框架和mock框架的依赖（test范围）
 */
public class DependencyUtil {
    /**
     * A match is either an XML comment, where all groups are null, or a tag. For a tag, group 1 is
     * a slash for a closing tag, group 2 is the name, and group 3 is a slash for a self-closing
     * tag. Matching whole comments keeps tags inside them from being counted, and DOTALL lets both
     * span lines.
     */
    private static final Pattern TAG = Pattern.compile("<!--.*?-->|<(/?)([\\w.:-]+)[^>]*?(/?)>", Pattern.DOTALL);

    /**
     * 方法所在模块缺少依赖时，经用户确认后加入pom并重新导入
     *
     * @param psiMethod 源方法
     * @param testFramework 测试框架
     * @param mockFramework mock框架
     * @return 是否加入了依赖
     */
    public static boolean addDependency(PsiElement psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        // A null at any step (method, file, VirtualFile) yields a null module, so the method
        // returns false without showing a dialog.
        Module module = ReadAction.compute(() -> {
            PsiFile file = psiMethod == null ? null : psiMethod.getContainingFile();
            VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
            return virtualFile == null ? null : ModuleUtil.findModuleForFile(virtualFile, file.getProject());
        });
        if (module == null) {
            return false;
        }
        // The missing list is computed here only to fill the dialog; addDependencyWithoutConfirm
        // computes it again and reads the pom anew before writing.
        List<String[]> missing = missingDependencies(module, testFramework, mockFramework);
        if (missing.isEmpty()) {
            return false;
        }
        // The dialog text lists groupId:artifactId pairs, e.g. junit:junit,
        // org.mockito:mockito-core.
        String names = missing.stream().map(dependency -> dependency[0] + ":" + dependency[1])
            .collect(Collectors.joining(", "));
        if (!new ConfirmDialog(module.getProject(), names).showAndGet()) {
            return false;
        }
        // Re-import is requested only when addDependencyWithoutConfirm returned true, so that the
        // new entries reach the module's libraries.
        boolean added = addDependencyWithoutConfirm(module, testFramework, mockFramework);
        if (added) {
            reloadProject(module);
        }
        return added;
    }

    /**
     * 把缺少的依赖直接写入模块的pom.xml（已有的不重复加入）
     *
     * @param module 模块
     * @param testFramework 测试框架
     * @param mockFramework mock框架
     * @return 是否写入了依赖
     */
    public static boolean addDependencyWithoutConfirm(Module module, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        if (module == null) {
            return false;
        }
        List<String[]> missing = missingDependencies(module, testFramework, mockFramework);
        VirtualFile pom = pomFile(module);
        if (missing.isEmpty() || pom == null) {
            return false;
        }
        // The in-memory Document is preferred, so unsaved editor changes are kept in the edited
        // text. Without a Document, the file bytes are read as UTF-8, and a read failure ends with
        // false.
        Document document = FileDocumentManager.getInstance().getDocument(pom);
        String text = document == null ? read(pom) : document.getText();
        if (text == null) {
            return false;
        }
        String newText = insertDependencies(text, missing);
        // The text is unchanged only when insertDependencies found neither a project-level
        // dependencies element nor a closing project tag, so nothing is written.
        if (newText.equals(text)) {
            return false;
        }
        // Document and VirtualFile changes must run inside a write command. With a Document, the
        // change is saved right away so the file on disk carries the new dependencies.
        WriteCommandAction.runWriteCommandAction(module.getProject(), () -> {
            try {
                if (document != null) {
                    document.setText(newText);
                    FileDocumentManager.getInstance().saveDocument(document);
                } else {
                    pom.setBinaryContent(newText.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                LogUtil.error("addDependency write pom fail", e);
            }
        });
        // The log lists full coordinates, e.g. org.mockito:mockito-core:4.11.0.
        LogUtil.info("addDependency to {}: {}", pom.getPath(), missing.stream()
            .map(dependency -> dependency[0] + ":" + dependency[1] + ":" + dependency[2])
            .collect(Collectors.joining(", ")));
        return true;
    }

    /**
     * 重新导入模块的Maven项目，使新依赖生效
     *
     * @param module 模块
     */
    public static void reloadProject(Module module) {
        if (module == null) {
            return;
        }
        // Only the MavenProject of this module is re-imported; a module Maven does not know is
        // logged and left alone.
        MavenProjectsManager manager = MavenProjectsManager.getInstance(module.getProject());
        MavenProject mavenProject = manager.findProject(module);
        if (mavenProject == null) {
            LogUtil.info("reloadProject: {} is not a Maven module", module.getName());
            return;
        }
        manager.forceUpdateProjects(Collections.singletonList(mavenProject));
    }

    /**
     * 所选框架需要的依赖：{groupId, artifactId, version}
     */
    private static List<String[]> requiredDependencies(TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        // Each entry is {groupId, artifactId, version}. Example: JUNIT5 with MOCKITO gives
        // junit-jupiter, mockito-core, mockito-inline and mockito-junit-jupiter, while JUNIT4 with
        // POWERMOCK gives junit plus the two powermock artifacts. Any test framework other than
        // JUNIT4, null included, gets the JUnit 5 entry, and a mock framework other than the three
        // listed adds nothing.
        List<String[]> required = new ArrayList<>();
        boolean junit4 = testFramework == TestFrameworkEnum.JUNIT4;
        if (junit4) {
            required.add(new String[] {"junit", "junit", "4.13.2"});
        } else {
            required.add(new String[] {"org.junit.jupiter", "junit-jupiter", "5.10.2"});
        }
        if (mockFramework == MockFrameworkEnum.JMOCKIT) {
            required.add(new String[] {"org.jmockit", "jmockit", "1.49"});
        } else if (mockFramework == MockFrameworkEnum.POWERMOCK) {
            required.add(new String[] {"org.powermock", "powermock-module-junit4", "2.0.9"});
            required.add(new String[] {"org.powermock", "powermock-api-mockito2", "2.0.9"});
        } else if (mockFramework == MockFrameworkEnum.MOCKITO) {
            required.add(new String[] {"org.mockito", "mockito-core", "4.11.0"});
            // mockStatic需要inline mock maker
            required.add(new String[] {"org.mockito", "mockito-inline", "4.11.0"});
            if (!junit4) {
                required.add(new String[] {"org.mockito", "mockito-junit-jupiter", "4.11.0"});
            }
        }
        return required;
    }

    private static List<String[]> missingDependencies(Module module, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        // A dependency counts as present if some library name contains group:artifact: with the
        // trailing colon. For example, Maven: junit:junit:4.13.2 matches junit:junit. It also
        // counts as present if the pom declares it.
        List<String> libraries = FrameworkUtil.libraryNames(Collections.singletonList(module));
        VirtualFile pom = pomFile(module);
        String pomText = pom == null ? "" : read(pom);
        // All whitespace is removed so a multi-line groupId then artifactId pair matches the
        // compact string built below. An absent or unreadable pom becomes empty, so then only the
        // libraries decide.
        String compactPom = pomText == null ? "" : pomText.replaceAll("\\s+", "");
        return requiredDependencies(testFramework, mockFramework).stream()
            .filter(dependency -> libraries.stream()
                .noneMatch(name -> name.contains(dependency[0] + ":" + dependency[1] + ":")))
            .filter(dependency -> !compactPom.contains(
                "<groupId>" + dependency[0] + "</groupId><artifactId>" + dependency[1] + "</artifactId>"))
            .collect(Collectors.toList());
    }

    private static VirtualFile pomFile(Module module) {
        // Only a pom.xml directly inside the module directory is considered.
        Path pom = module.getModuleNioDir().resolve("pom.xml");
        return Files.isRegularFile(pom) ? LocalFileSystem.getInstance().findFileByNioFile(pom) : null;
    }

    private static String read(VirtualFile file) {
        try {
            return new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.error("read pom fail", e);
            return null;
        }
    }

    /**
     * 在project级的&lt;dependencies&gt;末尾插入依赖；没有时在&lt;/project&gt;前新建
     */
    static String insertDependencies(String pom, List<String[]> dependencies) {
        // Generated lines reuse the file's line ending: CRLF if any appears, otherwise LF.
        String lineBreak = pom.contains("\r\n") ? "\r\n" : "\n";
        // path is a stack of open element names with the innermost at the head. A closing
        // dependencies tag seen with two open elements, the outermost being project, is the
        // project-level one. Dependencies nested in dependencyManagement or plugins are therefore
        // ignored, and if several qualify the last one wins.
        Deque<String> path = new ArrayDeque<>();
        int dependenciesEnd = -1;
        int projectEnd = -1;
        Matcher matcher = TAG.matcher(pom);
        while (matcher.find()) {
            String name = matcher.group(2);
            if (name == null || pom.startsWith("<?", matcher.start()) || pom.startsWith("<!", matcher.start())) {
                continue;
            }
            // A closing tag pops the innermost name without comparing it, so the depth bookkeeping
            // relies on balanced tags. Self-closing tags neither push nor pop.
            if (!matcher.group(1).isEmpty()) {
                if (path.size() == 2 && "dependencies".equals(name) && "project".equals(path.peekLast())) {
                    dependenciesEnd = matcher.start();
                }
                if (path.size() == 1 && "project".equals(name)) {
                    projectEnd = matcher.start();
                }
                path.pollFirst();
            } else if (matcher.group(3).isEmpty()) {
                path.push(name);
            }
        }
        if (dependenciesEnd >= 0) {
            // Example: a closing tag alone on its line after four spaces gives closingIndent of
            // four spaces and entries indented by eight. The block is inserted at the start of
            // that line, so the closing tag keeps its own indentation.
            String closingIndent = indentBefore(pom, dependenciesEnd);
            String indent = closingIndent + "    ";
            StringBuilder block = new StringBuilder();
            dependencies.forEach(dependency -> block.append(dependencyXml(dependency, indent, lineBreak)));
            int lineStart = pom.lastIndexOf('\n', dependenciesEnd - 1) + 1;
            boolean closingOnOwnLine = pom.substring(lineStart, dependenciesEnd).isBlank();
            // When other text precedes the closing tag on its line, a line break, the block and
            // the closing indent go directly before the tag instead.
            return closingOnOwnLine ? pom.substring(0, lineStart) + block + pom.substring(lineStart)
                : pom.substring(0, dependenciesEnd) + lineBreak + block + closingIndent + pom.substring(dependenciesEnd);
        }
        // With no closing project tag there is nowhere to insert, so the text comes back unchanged
        // and the caller writes nothing.
        if (projectEnd < 0) {
            return pom;
        }
        // A new dependencies element uses fixed four-space indentation. It is placed on its own
        // lines at the start of the line holding the closing project tag.
        StringBuilder block = new StringBuilder("    <dependencies>").append(lineBreak);
        dependencies.forEach(dependency -> block.append(dependencyXml(dependency, "        ", lineBreak)));
        block.append("    </dependencies>").append(lineBreak);
        int lineStart = pom.lastIndexOf('\n', projectEnd - 1) + 1;
        return pom.substring(0, lineStart) + block + pom.substring(lineStart);
    }

    private static String dependencyXml(String[] dependency, String indent, String lineBreak) {
        return indent + "<dependency>" + lineBreak
            + indent + "    <groupId>" + dependency[0] + "</groupId>" + lineBreak
            + indent + "    <artifactId>" + dependency[1] + "</artifactId>" + lineBreak
            + indent + "    <version>" + dependency[2] + "</version>" + lineBreak
            + indent + "    <scope>test</scope>" + lineBreak
            + indent + "</dependency>" + lineBreak;
    }

    private static String indentBefore(String text, int offset) {
        int lineStart = text.lastIndexOf('\n', offset - 1) + 1;
        String prefix = text.substring(lineStart, offset);
        // Returns the whitespace before the offset on its line, or four spaces when that line has
        // other text before the offset.
        return prefix.isBlank() ? prefix : "    ";
    }

    /**
     * 加入依赖前的确认框
     */
    private static class ConfirmDialog extends DialogWrapper {
        private final String names;

        private ConfirmDialog(Project project, String names) {
            super(project, false);
            this.names = names;
            setTitle("Add Test Dependencies");
            // init builds the center panel from names, so names must be assigned before this call.
            init();
        }

        @Override
        protected JComponent createCenterPanel() {
            return new JLabel("<html>The module lacks these test dependencies:<br>" + names
                + "<br>Add them to pom.xml?</html>");
        }
    }
}
