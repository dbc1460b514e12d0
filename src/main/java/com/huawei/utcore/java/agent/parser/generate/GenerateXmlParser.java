/*
 * Holds the inputs and the intermediate values for one model-driven step on a source method, then
 * dispatches that step to a tool. The constructor keeps the XML text and the method, and takes the
 * project and module from that method. Every other field starts null. parse() first hands this
 * object to an XmlAnalyzeTool, then looks up a tool by toolName and hands the same object to it.
 * As a result, values the analysis stores here, toolName among them, are what the chosen tool
 * reads. The equals, hashCode and toString methods cover all eighteen fields.
 */
package com.huawei.utcore.java.agent.parser.generate;

import com.huawei.utcore.java.agent.tool.generate.ToolFactory;
import com.huawei.utcore.java.agent.tool.generate.XmlAnalyzeTool;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.util.HashMap;
import java.util.Map;

public class GenerateXmlParser {
    /**
     * Raw model output that the analysis step reads; it is the only text input given to the
     * constructor.
     */
    String xmlText;
    /**
     * This field and every field below except project and module are left null by the constructor,
     * so a reader must treat null as "not provided by this step".
     */
    PsiFile testFile;
    PsiMethod sourceMethod;
    PsiClass testClass;
    String testFileContent;
    String plan;
    Project project;
    String identifierName;
    String updatePlan;
    String testCode;
    String path;
    String recursive;
    String regex;
    String filePattern;
    String toolName;
    Module module;
    String improveTestPlan;
    String skillName;

    /**
     * sourceMethod must be non-null, because its project and containing file are read at once and
     * a null would throw here.
     */
    public GenerateXmlParser(String xmlText, PsiMethod sourceMethod) {
        this.xmlText = xmlText;
        this.sourceMethod = sourceMethod;
        this.project = sourceMethod.getProject();
        // findModuleForFile returns null when the file belongs to no module, so module may be null
        // even for a valid method.
        this.module = ModuleUtil.findModuleForFile(sourceMethod.getContainingFile());
    }

    /**
     * Analyzes the XML text, then runs the tool it names.
     *
     * @return the analysis result if it reports an error, otherwise the tool's result
     *         (empty when no tool matches the name)
     */
    public Map<String, Object> parse() {
        // A new analyzer is built on each call, so no analysis state carries over between two
        // parse() calls on the same object.
        XmlAnalyzeTool xmlAnalyzeTool = new XmlAnalyzeTool();
        // init must come before execute so the analyzer can read xmlText and the other fields from
        // this object, and can write its results back through the setters.
        xmlAnalyzeTool.init(this);
        Map<String, Object> taskParameters = xmlAnalyzeTool.execute();
        // An error reported by the analysis stops the step early: the analysis map is returned as
        // is and no tool is looked up or run.
        if (taskParameters.containsKey("response_error_scene")) {
            return taskParameters;
        }
        // toolName is not set by the constructor, so this lookup depends on the analysis step or
        // an earlier setSkillName/setToolName call having filled it in. An unknown name yields an
        // empty, mutable map rather than null.
        return ToolFactory.getTool(toolName)
                .map(tool -> {
                    // The tool receives this same object, so it sees every field the analysis just
                    // filled in.
                    tool.init(this);
                    return tool.execute();
                })
                .orElse(new HashMap<>());
    }

    public String getXmlText() {
        return this.xmlText;
    }

    public PsiFile getTestFile() {
        return this.testFile;
    }

    public PsiMethod getSourceMethod() {
        return this.sourceMethod;
    }

    public PsiClass getTestClass() {
        return this.testClass;
    }

    public String getTestFileContent() {
        return this.testFileContent;
    }

    public String getPlan() {
        return this.plan;
    }

    public Project getProject() {
        return this.project;
    }

    public String getIdentifierName() {
        return this.identifierName;
    }

    public String getUpdatePlan() {
        return this.updatePlan;
    }

    public String getTestCode() {
        return this.testCode;
    }

    public String getPath() {
        return this.path;
    }

    public String getRecursive() {
        return this.recursive;
    }

    public String getRegex() {
        return this.regex;
    }

    public String getFilePattern() {
        return this.filePattern;
    }

    public String getToolName() {
        return this.toolName;
    }

    public Module getModule() {
        return this.module;
    }

    public String getImproveTestPlan() {
        return this.improveTestPlan;
    }

    public String getSkillName() {
        return this.skillName;
    }

    public void setXmlText(String xmlText) {
        this.xmlText = xmlText;
    }

    public void setTestFile(PsiFile testFile) {
        this.testFile = testFile;
    }

    public void setSourceMethod(PsiMethod sourceMethod) {
        this.sourceMethod = sourceMethod;
    }

    public void setTestClass(PsiClass testClass) {
        this.testClass = testClass;
    }

    public void setTestFileContent(String testFileContent) {
        this.testFileContent = testFileContent;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public void setIdentifierName(String identifierName) {
        this.identifierName = identifierName;
    }

    public void setUpdatePlan(String updatePlan) {
        this.updatePlan = updatePlan;
    }

    public void setTestCode(String testCode) {
        this.testCode = testCode;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRecursive(String recursive) {
        this.recursive = recursive;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public void setFilePattern(String filePattern) {
        this.filePattern = filePattern;
    }

    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public void setImproveTestPlan(String improveTestPlan) {
        this.improveTestPlan = improveTestPlan;
    }

    public void setSkillName(String skillName) {
        this.skillName = skillName;
    }

    /**
     * Equality is by value over all eighteen fields, including PSI elements, the project and the
     * module, which are compared with their own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GenerateXmlParser)) {
            return false;
        }
        GenerateXmlParser other = (GenerateXmlParser) o;
        // Asking the other object's canEqual keeps equality symmetric when a subclass narrows what
        // it may equal.
        if (!other.canEqual(this)) {
            return false;
        }
        Object thisXmlText = this.getXmlText();
        Object otherXmlText = other.getXmlText();
        // Two nulls count as equal; a null and a non-null never do; otherwise String or PSI equals
        // decides.
        if (thisXmlText == null ? otherXmlText != null : !thisXmlText.equals(otherXmlText)) {
            return false;
        }
        Object thisTestFile = this.getTestFile();
        Object otherTestFile = other.getTestFile();
        if (thisTestFile == null ? otherTestFile != null : !thisTestFile.equals(otherTestFile)) {
            return false;
        }
        Object thisSourceMethod = this.getSourceMethod();
        Object otherSourceMethod = other.getSourceMethod();
        if (thisSourceMethod == null ? otherSourceMethod != null : !thisSourceMethod.equals(otherSourceMethod)) {
            return false;
        }
        Object thisTestClass = this.getTestClass();
        Object otherTestClass = other.getTestClass();
        if (thisTestClass == null ? otherTestClass != null : !thisTestClass.equals(otherTestClass)) {
            return false;
        }
        Object thisTestFileContent = this.getTestFileContent();
        Object otherTestFileContent = other.getTestFileContent();
        if (thisTestFileContent == null ? otherTestFileContent != null : !thisTestFileContent.equals(otherTestFileContent)) {
            return false;
        }
        Object thisPlan = this.getPlan();
        Object otherPlan = other.getPlan();
        if (thisPlan == null ? otherPlan != null : !thisPlan.equals(otherPlan)) {
            return false;
        }
        Object thisProject = this.getProject();
        Object otherProject = other.getProject();
        if (thisProject == null ? otherProject != null : !thisProject.equals(otherProject)) {
            return false;
        }
        Object thisIdentifierName = this.getIdentifierName();
        Object otherIdentifierName = other.getIdentifierName();
        if (thisIdentifierName == null ? otherIdentifierName != null : !thisIdentifierName.equals(otherIdentifierName)) {
            return false;
        }
        Object thisUpdatePlan = this.getUpdatePlan();
        Object otherUpdatePlan = other.getUpdatePlan();
        if (thisUpdatePlan == null ? otherUpdatePlan != null : !thisUpdatePlan.equals(otherUpdatePlan)) {
            return false;
        }
        Object thisTestCode = this.getTestCode();
        Object otherTestCode = other.getTestCode();
        if (thisTestCode == null ? otherTestCode != null : !thisTestCode.equals(otherTestCode)) {
            return false;
        }
        Object thisPath = this.getPath();
        Object otherPath = other.getPath();
        if (thisPath == null ? otherPath != null : !thisPath.equals(otherPath)) {
            return false;
        }
        Object thisRecursive = this.getRecursive();
        Object otherRecursive = other.getRecursive();
        if (thisRecursive == null ? otherRecursive != null : !thisRecursive.equals(otherRecursive)) {
            return false;
        }
        Object thisRegex = this.getRegex();
        Object otherRegex = other.getRegex();
        if (thisRegex == null ? otherRegex != null : !thisRegex.equals(otherRegex)) {
            return false;
        }
        Object thisFilePattern = this.getFilePattern();
        Object otherFilePattern = other.getFilePattern();
        if (thisFilePattern == null ? otherFilePattern != null : !thisFilePattern.equals(otherFilePattern)) {
            return false;
        }
        Object thisToolName = this.getToolName();
        Object otherToolName = other.getToolName();
        if (thisToolName == null ? otherToolName != null : !thisToolName.equals(otherToolName)) {
            return false;
        }
        Object thisModule = this.getModule();
        Object otherModule = other.getModule();
        if (thisModule == null ? otherModule != null : !thisModule.equals(otherModule)) {
            return false;
        }
        Object thisImproveTestPlan = this.getImproveTestPlan();
        Object otherImproveTestPlan = other.getImproveTestPlan();
        if (thisImproveTestPlan == null ? otherImproveTestPlan != null : !thisImproveTestPlan.equals(otherImproveTestPlan)) {
            return false;
        }
        Object thisSkillName = this.getSkillName();
        Object otherSkillName = other.getSkillName();
        if (thisSkillName == null ? otherSkillName != null : !thisSkillName.equals(otherSkillName)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof GenerateXmlParser;
    }

    /**
     * Every field has a setter, so this hash changes whenever any field changes; an instance
     * stored in a hash set or used as a map key must not be modified while it is stored.
     */
    @Override
    public int hashCode() {
        // Each field folds in as result * 59 + fieldHash, and a null field adds 43. With the first
        // two fields null, the result goes 1 → 1*59+43 = 102 → 102*59+43 = 6061, and int overflow
        // simply wraps.
        int prime = 59;
        int result = 1;
        Object thisXmlText = this.getXmlText();
        result = result * prime + (thisXmlText == null ? 43 : thisXmlText.hashCode());
        Object thisTestFile = this.getTestFile();
        result = result * prime + (thisTestFile == null ? 43 : thisTestFile.hashCode());
        Object thisSourceMethod = this.getSourceMethod();
        result = result * prime + (thisSourceMethod == null ? 43 : thisSourceMethod.hashCode());
        Object thisTestClass = this.getTestClass();
        result = result * prime + (thisTestClass == null ? 43 : thisTestClass.hashCode());
        Object thisTestFileContent = this.getTestFileContent();
        result = result * prime + (thisTestFileContent == null ? 43 : thisTestFileContent.hashCode());
        Object thisPlan = this.getPlan();
        result = result * prime + (thisPlan == null ? 43 : thisPlan.hashCode());
        Object thisProject = this.getProject();
        result = result * prime + (thisProject == null ? 43 : thisProject.hashCode());
        Object thisIdentifierName = this.getIdentifierName();
        result = result * prime + (thisIdentifierName == null ? 43 : thisIdentifierName.hashCode());
        Object thisUpdatePlan = this.getUpdatePlan();
        result = result * prime + (thisUpdatePlan == null ? 43 : thisUpdatePlan.hashCode());
        Object thisTestCode = this.getTestCode();
        result = result * prime + (thisTestCode == null ? 43 : thisTestCode.hashCode());
        Object thisPath = this.getPath();
        result = result * prime + (thisPath == null ? 43 : thisPath.hashCode());
        Object thisRecursive = this.getRecursive();
        result = result * prime + (thisRecursive == null ? 43 : thisRecursive.hashCode());
        Object thisRegex = this.getRegex();
        result = result * prime + (thisRegex == null ? 43 : thisRegex.hashCode());
        Object thisFilePattern = this.getFilePattern();
        result = result * prime + (thisFilePattern == null ? 43 : thisFilePattern.hashCode());
        Object thisToolName = this.getToolName();
        result = result * prime + (thisToolName == null ? 43 : thisToolName.hashCode());
        Object thisModule = this.getModule();
        result = result * prime + (thisModule == null ? 43 : thisModule.hashCode());
        Object thisImproveTestPlan = this.getImproveTestPlan();
        result = result * prime + (thisImproveTestPlan == null ? 43 : thisImproveTestPlan.hashCode());
        Object thisSkillName = this.getSkillName();
        result = result * prime + (thisSkillName == null ? 43 : thisSkillName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field in full, including the whole XML text and test file content, so the
        // output can be as long as those texts.
        return "GenerateXmlParser(xmlText=" + this.getXmlText() + ", testFile=" + this.getTestFile() + ", sourceMethod=" + this.getSourceMethod() + ", testClass=" + this.getTestClass() + ", testFileContent=" + this.getTestFileContent() + ", plan=" + this.getPlan() + ", project=" + this.getProject() + ", identifierName=" + this.getIdentifierName() + ", updatePlan=" + this.getUpdatePlan() + ", testCode=" + this.getTestCode() + ", path=" + this.getPath() + ", recursive=" + this.getRecursive() + ", regex=" + this.getRegex() + ", filePattern=" + this.getFilePattern() + ", toolName=" + this.getToolName() + ", module=" + this.getModule() + ", improveTestPlan=" + this.getImproveTestPlan() + ", skillName=" + this.getSkillName() + ")";
    }
}
