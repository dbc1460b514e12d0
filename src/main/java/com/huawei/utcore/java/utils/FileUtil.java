/*
 * Locates and loads test files for source classes. getTestFile maps a source file to its expected
 * XTest.java path whether or not it exists. getTestSourcesVf lists a module's test-only source
 * roots, and getAllPsiFile walks such roots on disk and loads each Java file as PSI. getPsiFile
 * builds a Java file in memory from text.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 测试文件相关工具类（与agent.util.FileUtil不同）
 */
public class FileUtil {
    private static final String MAIN_ROOT = "/src/main/java/";

    private static final String TEST_ROOT = "/src/test/java/";

    /**
     * 源类对应的测试文件路径（无论文件是否已存在）：src/main/java/包/X.java 对应 src/test/java/包/XTest.java
     *
     * @param psiClass 源类
     * @return 测试文件，源类不在磁盘文件中时为empty
     */
    public static Optional<File> getTestFile(PsiClass psiClass) {
        if (psiClass == null) {
            return Optional.empty();
        }
        return ReadAction.compute(() -> {
            PsiFile psiFile = psiClass.getContainingFile();
            VirtualFile virtualFile = psiFile == null ? null : psiFile.getVirtualFile();
            if (virtualFile == null) {
                return Optional.<File>empty();
            }
            // Backslashes become slashes so the MAIN_ROOT search also works on Windows-style
            // paths. lastIndexOf picks the innermost src/main/java when the path holds it twice.
            String path = virtualFile.getPath().replace('\\', '/');
            String testName = virtualFile.getNameWithoutExtension() + "Test.java";
            int index = path.lastIndexOf(MAIN_ROOT);
            String testDir;
            if (index >= 0) {
                // Example: /repo/app/src/main/java/a/b/X.java gives relative a/b/X.java and
                // packageDir a/b/. The result is /repo/app/src/test/java/a/b/XTest.java.
                String relative = path.substring(index + MAIN_ROOT.length());
                int slash = relative.lastIndexOf('/');
                String packageDir = slash < 0 ? "" : relative.substring(0, slash + 1);
                testDir = path.substring(0, index) + TEST_ROOT + packageDir;
            } else {
                // 不是Maven目录结构：按包名放到模块的src/test/java下，找不到模块时与源文件同目录
                String packageName = psiFile instanceof PsiJavaFile ? ((PsiJavaFile) psiFile).getPackageName() : "";
                Module module = ModuleUtil.findModuleForFile(virtualFile, psiClass.getProject());
                String packageDir = packageName.isEmpty() ? "" : packageName.replace('.', '/') + "/";
                // Example: package a.b in a module whose directory is /m gives
                // /m/src/test/java/a/b/XTest.java. Without a module, the test file sits in the
                // source file's own directory.
                testDir = module == null ? path.substring(0, path.lastIndexOf('/') + 1)
                    : module.getModuleNioDir().toString().replace('\\', '/') + TEST_ROOT + packageDir;
            }
            return Optional.of(new File(testDir + testName));
        });
    }

    /**
     * 由文本创建一个内存中的、可编辑的Java文件
     *
     * @param text 代码
     * @param project 项目
     * @return PsiFile
     */
    public static PsiFile getPsiFile(String text, Project project) {
        // The .java name makes the platform parse the text as Java; null text yields an empty
        // file.
        return PsiFileFactory.getInstance(project).createFileFromText("TempFile.java", text == null ? "" : text);
    }

    /**
     * 目录所在模块的测试源码根
     *
     * @param directory 目录
     * @return 测试源码根
     */
    public static List<VirtualFile> getTestSourcesVf(PsiDirectory directory) {
        if (directory == null) {
            return new ArrayList<>();
        }
        // Test roots are the module's source roots including tests minus the roots without tests,
        // which leaves only test-source roots.
        Module module = ModuleUtil.findModuleForFile(directory.getVirtualFile(), directory.getProject());
        if (module == null) {
            return new ArrayList<>();
        }
        ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
        Set<VirtualFile> mainRoots = Set.of(rootManager.getSourceRoots(false));
        return Arrays.stream(rootManager.getSourceRoots(true))
            .filter(root -> !mainRoots.contains(root))
            .collect(Collectors.toList());
    }

    /**
     * 目录下（递归）的所有Java文件
     *
     * @param roots 目录
     * @param project 项目
     * @return PsiFile列表
     */
    public static List<PsiFile> getAllPsiFile(List<VirtualFile> roots, Project project) {
        List<PsiFile> result = new ArrayList<>();
        if (roots == null) {
            return result;
        }
        PsiManager psiManager = PsiManager.getInstance(project);
        for (VirtualFile root : roots) {
            if (root == null || !root.exists()) {
                continue;
            }
            // The real directory is walked on disk, and sorting the paths gives a stable order.
            // Each PsiFile lookup runs in its own read action. An IOException on one root is
            // logged and the remaining roots are still walked.
            try (Stream<Path> paths = Files.walk(root.toNioPath())) {
                paths.filter(path -> path.toString().endsWith(".java"))
                    .filter(Files::isRegularFile)
                    .sorted()
                    .map(path -> LocalFileSystem.getInstance().findFileByNioFile(path))
                    .filter(Objects::nonNull)
                    .map(virtualFile -> ReadAction.compute(() -> psiManager.findFile(virtualFile)))
                    .filter(Objects::nonNull)
                    .forEach(result::add);
            } catch (IOException e) {
                LogUtil.error("getAllPsiFile fail", e);
            }
        }
        return result;
    }
}
