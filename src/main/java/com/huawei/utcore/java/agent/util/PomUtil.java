/*
 * Edits a module's pom.xml to add the pitest-maven plugin, its JUnit 5 plugin dependency and a
 * configuration aimed at the workflow's source class and its Test class. addPitestPlugin saves the
 * pom text in WorkFlowContext before editing. restorePitestPomFromBackup later writes that text
 * back and clears it, so a restore only has effect after an add for the same project. Both methods
 * rely on WorkFlowContext already holding the source method, and all edits go through
 * WriteCommandAction.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProjectUtil;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.xml.XmlTag;

import java.nio.charset.StandardCharsets;

import org.jetbrains.idea.maven.dom.MavenDomUtil;
import org.jetbrains.idea.maven.dom.model.MavenDomConfiguration;
import org.jetbrains.idea.maven.dom.model.MavenDomDependencies;
import org.jetbrains.idea.maven.dom.model.MavenDomDependency;
import org.jetbrains.idea.maven.dom.model.MavenDomPlugin;
import org.jetbrains.idea.maven.dom.model.MavenDomPlugins;
import org.jetbrains.idea.maven.dom.model.MavenDomProjectModel;
import org.jetbrains.idea.maven.project.MavenProject;
import org.jetbrains.idea.maven.project.MavenProjectsManager;

public class PomUtil {
    /**
     * Find-or-add helpers make repeated calls reuse the existing plugin and dependency instead of
     * adding duplicates. The configuration, by contrast, is replaced on every call.
     */
    public static void addPitestPlugin(Module module) {
        Project project = module.getProject();
        VirtualFile pom = getPomFileByModule(module);

        if (pom == null) {
            return;
        }
        PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(pom));
        if (psiFile == null) {
            return;
        }
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        // The backup is taken before the write action, so it holds the pom as it was before any
        // pitest changes.
        workFlowContext.setPomContent(psiFile.getText());

        WriteCommandAction.writeCommandAction(project).run(() -> {
            MavenDomProjectModel domModel = MavenDomUtil.getMavenDomProjectModel(project, pom);
            if (domModel == null) {
                return;
            }

            MavenDomPlugins plugins = domModel.getBuild().getPlugins();
            MavenDomPlugin plugin = addPitestMavenPlugin(plugins);
            MavenDomDependencies dependencies = plugin.getDependencies();
            addPitestJunit5PluginDependency(dependencies);
            PsiMethod psiMethod = workFlowContext.getSourceMethod();
            String targetClass = psiMethod.getContainingClass().getQualifiedName();
            // Example: source class "com.a.Foo" gives targetClasses "com.a.Foo" and targetTests
            // "com.a.FooTest".
            addPitestMavenConfiguration(plugin,targetClass,  targetClass + "Test");
            // Committing the document and saving all documents pushes the DOM and PSI edits into
            // the file on disk.
            PsiDocumentManager.getInstance(project).commitDocument(psiFile.getViewProvider().getDocument());
            CommonUtil.saveAllDocuments();
        });
    }

    /**
     * Plugins are matched by groupId and artifactId only; an existing plugin keeps whatever
     * version it already declares.
     */
    private static MavenDomPlugin addPitestMavenPlugin(MavenDomPlugins plugins) {
        for (MavenDomPlugin plugin : plugins.getPlugins()) {
            if ("org.pitest".equals(plugin.getGroupId().getStringValue()) && "pitest-maven".equals(plugin.getArtifactId().getStringValue())){
                return plugin;
            }
        }

        MavenDomPlugin plugin =  plugins.addPlugin();
        plugin.getGroupId().setStringValue("org.pitest");
        plugin.getArtifactId().setStringValue("pitest-maven");
        plugin.getVersion().setStringValue("1.22.0");
        return plugin;
    }

    /**
     * Same find-or-add rule as for the plugin, matched on groupId "org.pitest" and artifactId
     * "pitest-junit5-plugin".
     */
    private static MavenDomDependency addPitestJunit5PluginDependency(MavenDomDependencies dependencies) {
        for (MavenDomDependency dependency : dependencies.getDependencies()) {
            if ("org.pitest".equals(dependency.getGroupId().getStringValue())
                    && "pitest-junit5-plugin".equals(dependency.getArtifactId().getStringValue()))
            {
                return dependency;
            }
        }
        MavenDomDependency dependency = dependencies.addDependency();
        dependency.getGroupId().setStringValue("org.pitest");
        dependency.getArtifactId().setStringValue("pitest-junit5-plugin");
        dependency.getVersion().setStringValue("1.2.3");
        return dependency;
    }

    /**
     * Any existing configuration tag is deleted whole and rebuilt, so earlier settings under it
     * are dropped. The result is one targetClasses and one targetTests element, each holding a
     * single param with the given value.
     */
    private static MavenDomConfiguration addPitestMavenConfiguration(MavenDomPlugin plugin, String targetClass, String targetTest) {
        MavenDomConfiguration config = plugin.getConfiguration();

        XmlTag configTag = config.getXmlTag();

        XmlTag pluginTag = plugin.getXmlTag();
        // An empty prefix and namespace create plain, unqualified tags.
        String prefix = "";
        String namespace = "";
        if (configTag != null) {
            configTag.delete();
        }
        configTag = pluginTag.createChildTag("configuration",prefix, namespace,false);

        XmlTag targetClasses = configTag.createChildTag("targetClasses",prefix, namespace,false);
        setParam(targetClasses, prefix, namespace, targetClass);
        configTag.addSubTag(targetClasses, false);

        XmlTag targetTests = configTag.createChildTag("targetTests",prefix, namespace,false);
        setParam(targetTests, prefix, namespace, targetTest);
        configTag.addSubTag(targetTests, false);


        pluginTag.addSubTag(configTag, false);
        return config;
    }

    /**
     * Wraps the content in a child "param" tag under the given parent, as PIT expects for
     * list-valued options.
     */
    private static void setParam(XmlTag parent, String prefix, String namespace,  String content) {
        XmlTag param = parent.createChildTag("param",prefix, namespace,false);
        param.getValue().setText(content);
        parent.addSubTag(param, false);
    }

    /**
     * Returns null when the module is not known to Maven as a project.
     */
    public static VirtualFile getPomFileByModule(Module module) {
        Project project = module.getProject();

        MavenProjectsManager mavenProjectsManager = MavenProjectsManager.getInstance(project);

        // 获取 Maven 项目对象
        MavenProject mavenProject = mavenProjectsManager.findProject(module);
        if (mavenProject != null) {
            // 获取 pom.xml 文件
            return mavenProject.getFile();
        }
        return null;
    }

    /**
     * The saved text is written back as UTF-8 bytes. A missing pom or an empty backup only logs
     * and returns.
     */
    public static void restorePitestPomFromBackup(Project project) {
        try {
            WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
            PsiMethod sourceMethod = workFlowContext.getSourceMethod();
            Module module = ProjectUtil.getModule(sourceMethod);
            VirtualFile pom = getPomFileByModule(module);
            if (pom == null) {
                LogUtil.error("restorePomFromBackup pom is null");
                return;
            }
            // 读取原始内容
            String originalContent = workFlowContext.getPomContent();
            if (originalContent == null || originalContent.isEmpty()) {
                LogUtil.error("restorePomFromBackup originalContent is empty");
                return;
            }
            // 执行写入操作（需通过WriteCommandAction保证线程安全）
            WriteCommandAction.writeCommandAction(project).run(() -> {
                try {
                    pom.setBinaryContent(originalContent.getBytes(StandardCharsets.UTF_8));
                    // 强制刷新文档并保存
                    PsiDocumentManager.getInstance(project).commitAllDocuments();
                    CommonUtil.saveAllDocuments();
                } catch (Exception e) {
                    LogUtil.error("restorePomFromBackup fail ", e);
                }
            });
            // The backup is cleared even if the write above failed inside its own catch, so a
            // second restore call logs an empty backup and returns.
            workFlowContext.setPomContent("");
        } catch (Exception e) {
            LogUtil.error("restorePitestPomFromBackup fail ", e);
        }
    }
}
