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

/**
 * Mutable holder shared between the XML analysis step and the tool that the analysis names. Both
 * receive this same instance through init(this), so any field set through a setter during analysis
 * is what the named tool later reads.
 */
public class GenerateXmlParser {
    String xmlText;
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
     * sourceMethod must be non-null, because project and module are read from it at once.
     */
    public GenerateXmlParser(String xmlText, PsiMethod sourceMethod) {
        this.xmlText = xmlText;
        this.sourceMethod = sourceMethod;
        // project and module are derived only here. A later setSourceMethod does not refresh them,
        // so they can drift apart unless they are also set explicitly.
        this.project = sourceMethod.getProject();
        // IntelliJ returns null when the file belongs to no module, so module may be null from the
        // start.
        this.module = ModuleUtil.findModuleForFile(sourceMethod.getContainingFile());
    }

    /**
     * Analyzes the XML text, then runs the tool it names.
     *
     * @return the analysis result if it reports an error, otherwise the tool's result
     *         (empty when no tool matches the name)
     */
    public Map<String, Object> parse() {
        XmlAnalyzeTool xmlAnalyzeTool = new XmlAnalyzeTool();
        // The analyzer must be initialised with this instance before execute runs. toolName is
        // read only after analysis, so the analysis run decides which tool runs next.
        xmlAnalyzeTool.init(this);
        Map<String, Object> taskParameters = xmlAnalyzeTool.execute();
        // Only the presence of this key matters; its value is never inspected. On error, the
        // analysis map is returned as is and no tool runs.
        if (taskParameters.containsKey("response_error_scene")) {
            return taskParameters;
        }
        // When there is no error, the analysis map is dropped. The chosen tool gets the same
        // parser instance and its result becomes the whole return value.
        return ToolFactory.getTool(toolName)
                .map(tool -> {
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
     * Compares all eighteen fields, PSI elements and Project included, each null-safe: two nulls
     * are equal, and one null is unequal to any value. Every field has a setter, so equality and
     * the hash change after mutation. An instance used as a hash key must not be modified
     * afterwards.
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
        // Asking the other side keeps equals symmetric if a subclass narrows canEqual.
        if (!other.canEqual(this)) {
            return false;
        }
        Object this$xmlText = this.getXmlText();
        Object other$xmlText = other.getXmlText();
        if (this$xmlText == null ? other$xmlText != null : !this$xmlText.equals(other$xmlText)) {
            return false;
        }
        Object this$testFile = this.getTestFile();
        Object other$testFile = other.getTestFile();
        if (this$testFile == null ? other$testFile != null : !this$testFile.equals(other$testFile)) {
            return false;
        }
        Object this$sourceMethod = this.getSourceMethod();
        Object other$sourceMethod = other.getSourceMethod();
        if (this$sourceMethod == null ? other$sourceMethod != null : !this$sourceMethod.equals(other$sourceMethod)) {
            return false;
        }
        Object this$testClass = this.getTestClass();
        Object other$testClass = other.getTestClass();
        if (this$testClass == null ? other$testClass != null : !this$testClass.equals(other$testClass)) {
            return false;
        }
        Object this$testFileContent = this.getTestFileContent();
        Object other$testFileContent = other.getTestFileContent();
        if (this$testFileContent == null ? other$testFileContent != null : !this$testFileContent.equals(other$testFileContent)) {
            return false;
        }
        Object this$plan = this.getPlan();
        Object other$plan = other.getPlan();
        if (this$plan == null ? other$plan != null : !this$plan.equals(other$plan)) {
            return false;
        }
        Object this$project = this.getProject();
        Object other$project = other.getProject();
        if (this$project == null ? other$project != null : !this$project.equals(other$project)) {
            return false;
        }
        Object this$identifierName = this.getIdentifierName();
        Object other$identifierName = other.getIdentifierName();
        if (this$identifierName == null ? other$identifierName != null : !this$identifierName.equals(other$identifierName)) {
            return false;
        }
        Object this$updatePlan = this.getUpdatePlan();
        Object other$updatePlan = other.getUpdatePlan();
        if (this$updatePlan == null ? other$updatePlan != null : !this$updatePlan.equals(other$updatePlan)) {
            return false;
        }
        Object this$testCode = this.getTestCode();
        Object other$testCode = other.getTestCode();
        if (this$testCode == null ? other$testCode != null : !this$testCode.equals(other$testCode)) {
            return false;
        }
        Object this$path = this.getPath();
        Object other$path = other.getPath();
        if (this$path == null ? other$path != null : !this$path.equals(other$path)) {
            return false;
        }
        Object this$recursive = this.getRecursive();
        Object other$recursive = other.getRecursive();
        if (this$recursive == null ? other$recursive != null : !this$recursive.equals(other$recursive)) {
            return false;
        }
        Object this$regex = this.getRegex();
        Object other$regex = other.getRegex();
        if (this$regex == null ? other$regex != null : !this$regex.equals(other$regex)) {
            return false;
        }
        Object this$filePattern = this.getFilePattern();
        Object other$filePattern = other.getFilePattern();
        if (this$filePattern == null ? other$filePattern != null : !this$filePattern.equals(other$filePattern)) {
            return false;
        }
        Object this$toolName = this.getToolName();
        Object other$toolName = other.getToolName();
        if (this$toolName == null ? other$toolName != null : !this$toolName.equals(other$toolName)) {
            return false;
        }
        Object this$module = this.getModule();
        Object other$module = other.getModule();
        if (this$module == null ? other$module != null : !this$module.equals(other$module)) {
            return false;
        }
        Object this$improveTestPlan = this.getImproveTestPlan();
        Object other$improveTestPlan = other.getImproveTestPlan();
        if (this$improveTestPlan == null ? other$improveTestPlan != null : !this$improveTestPlan.equals(other$improveTestPlan)) {
            return false;
        }
        Object this$skillName = this.getSkillName();
        Object other$skillName = other.getSkillName();
        if (this$skillName == null ? other$skillName != null : !this$skillName.equals(other$skillName)) {
            return false;
        }
        return true;
    }

    /**
     * A subclass that adds state has to override canEqual together with equals and hashCode.
     * Otherwise a base instance could compare equal to it.
     */
    protected boolean canEqual(Object other) {
        return other instanceof GenerateXmlParser;
    }

    @Override
    public int hashCode() {
        // Each field is folded in field order as result * 59 + fieldHash, with 43 standing in for
        // null. For example, a null xmlText gives 1 * 59 + 43 = 102, and a null testFile then
        // gives 102 * 59 + 43 = 6061. Overflow wraps silently in int arithmetic.
        int PRIME = 59;
        int result = 1;
        Object $xmlText = this.getXmlText();
        result = result * PRIME + ($xmlText == null ? 43 : $xmlText.hashCode());
        Object $testFile = this.getTestFile();
        result = result * PRIME + ($testFile == null ? 43 : $testFile.hashCode());
        Object $sourceMethod = this.getSourceMethod();
        result = result * PRIME + ($sourceMethod == null ? 43 : $sourceMethod.hashCode());
        Object $testClass = this.getTestClass();
        result = result * PRIME + ($testClass == null ? 43 : $testClass.hashCode());
        Object $testFileContent = this.getTestFileContent();
        result = result * PRIME + ($testFileContent == null ? 43 : $testFileContent.hashCode());
        Object $plan = this.getPlan();
        result = result * PRIME + ($plan == null ? 43 : $plan.hashCode());
        Object $project = this.getProject();
        result = result * PRIME + ($project == null ? 43 : $project.hashCode());
        Object $identifierName = this.getIdentifierName();
        result = result * PRIME + ($identifierName == null ? 43 : $identifierName.hashCode());
        Object $updatePlan = this.getUpdatePlan();
        result = result * PRIME + ($updatePlan == null ? 43 : $updatePlan.hashCode());
        Object $testCode = this.getTestCode();
        result = result * PRIME + ($testCode == null ? 43 : $testCode.hashCode());
        Object $path = this.getPath();
        result = result * PRIME + ($path == null ? 43 : $path.hashCode());
        Object $recursive = this.getRecursive();
        result = result * PRIME + ($recursive == null ? 43 : $recursive.hashCode());
        Object $regex = this.getRegex();
        result = result * PRIME + ($regex == null ? 43 : $regex.hashCode());
        Object $filePattern = this.getFilePattern();
        result = result * PRIME + ($filePattern == null ? 43 : $filePattern.hashCode());
        Object $toolName = this.getToolName();
        result = result * PRIME + ($toolName == null ? 43 : $toolName.hashCode());
        Object $module = this.getModule();
        result = result * PRIME + ($module == null ? 43 : $module.hashCode());
        Object $improveTestPlan = this.getImproveTestPlan();
        result = result * PRIME + ($improveTestPlan == null ? 43 : $improveTestPlan.hashCode());
        Object $skillName = this.getSkillName();
        result = result * PRIME + ($skillName == null ? 43 : $skillName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field in full, including xmlText, testFileContent and testCode, so the
        // string can be very long.
        return "GenerateXmlParser(xmlText=" + this.getXmlText() + ", testFile=" + this.getTestFile() + ", sourceMethod=" + this.getSourceMethod() + ", testClass=" + this.getTestClass() + ", testFileContent=" + this.getTestFileContent() + ", plan=" + this.getPlan() + ", project=" + this.getProject() + ", identifierName=" + this.getIdentifierName() + ", updatePlan=" + this.getUpdatePlan() + ", testCode=" + this.getTestCode() + ", path=" + this.getPath() + ", recursive=" + this.getRecursive() + ", regex=" + this.getRegex() + ", filePattern=" + this.getFilePattern() + ", toolName=" + this.getToolName() + ", module=" + this.getModule() + ", improveTestPlan=" + this.getImproveTestPlan() + ", skillName=" + this.getSkillName() + ")";
    }
}
