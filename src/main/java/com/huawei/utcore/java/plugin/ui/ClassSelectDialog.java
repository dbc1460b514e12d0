/*
 * Shows one check box per class, in the given order, each beside a button that opens a
 * CreateTestDialog for that class, plus buttons that check all, only the uncovered or none.
 * Choices confirmed in that dialog are kept per class and put back into it when it is reopened.
 * After the dialog closes, getSelectedClasses reads the boxes, and getConfigMap pairs each checked
 * class with its stored model or with a default built from the class's testable methods and
 * default frameworks.
 */
package com.huawei.utcore.java.plugin.ui;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 目录级生成的类选择对话框：勾选要生成测试的类，每个类可单独设置框架和方法（默认：模块已有的框架、全部可测试方法）。
 * 没有测试文件的类标注为 "no test"。
 */
public class ClassSelectDialog extends DialogWrapper {
    /**
     * LinkedHashMap keeps the order of allClasses, which sets the row order and the order
     * getSelectedClasses returns.
     */
    private final Map<PsiClass, JCheckBox> classBoxes = new LinkedHashMap<>();

    /**
     * Only classes confirmed through Configure... have an entry; getConfigMap builds defaults for
     * the rest.
     */
    private final Map<PsiClass, GenerateTestsModel> configMap = new HashMap<>();

    /**
     * Copied, so later changes to the caller's list don't alter Select Uncovered or the count
     * label.
     */
    private final List<PsiClass> uncoveredClasses;

    /**
     * @param project 项目
     * @param allClasses 目录下可生成测试的类
     * @param uncoveredClasses 其中还没有测试文件的类
     * @param selectUncovered true时预先选中没有测试文件的类，否则预先选中全部类
     */
    public ClassSelectDialog(Project project, List<PsiClass> allClasses, List<PsiClass> uncoveredClasses,
        boolean selectUncovered) {
        super(project, true);
        this.uncoveredClasses = new ArrayList<>(uncoveredClasses);
        for (PsiClass psiClass : allClasses) {
            // PSI is read inside a read action; a class without a qualified name falls back to its
            // simple name.
            String name = ReadAction.compute(() -> psiClass.getQualifiedName() == null ? psiClass.getName()
                : psiClass.getQualifiedName());
            boolean uncovered = uncoveredClasses.contains(psiClass);
            // With selectUncovered false every box starts checked, with true only uncovered ones;
            // e.g. 3 classes, 1 uncovered, true gives one checked box.
            JCheckBox box = new JCheckBox(uncovered ? name + "  (no test)" : name, !selectUncovered || uncovered);
            classBoxes.put(psiClass, box);
        }
        setTitle("Generate Unit Tests for Classes");
        // init() builds the UI through createCenterPanel, so every box must already be in
        // classBoxes.
        init();
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel rows = new JPanel();
        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
        classBoxes.forEach((psiClass, box) -> {
            JPanel row = new JPanel(new BorderLayout(4, 0));
            row.add(box, BorderLayout.CENTER);
            JButton configure = new JButton("Configure...");
            configure.addActionListener(event -> configure(psiClass));
            row.add(configure, BorderLayout.EAST);
            rows.add(row);
        });
        JPanel top = new JPanel(new BorderLayout());
        // Placed at NORTH so the rows keep their preferred height instead of stretching to fill
        // the scroll pane.
        top.add(rows, BorderLayout.NORTH);
        JScrollPane scrollPane = new JScrollPane(top);
        scrollPane.setPreferredSize(new Dimension(560, 320));
        scrollPane.setBorder(BorderFactory.createTitledBorder("Classes"));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton all = new JButton("Select All");
        all.addActionListener(event -> classBoxes.values().forEach(box -> box.setSelected(true)));
        JButton uncovered = new JButton("Select Uncovered");
        // Also unchecks covered classes, so the selection becomes exactly the uncovered set.
        uncovered.addActionListener(event -> classBoxes.forEach(
            (psiClass, box) -> box.setSelected(uncoveredClasses.contains(psiClass))));
        JButton none = new JButton("Select None");
        none.addActionListener(event -> classBoxes.values().forEach(box -> box.setSelected(false)));
        buttons.add(all);
        buttons.add(uncovered);
        buttons.add(none);
        // Text is fixed when the panel is built, e.g. "2 of 5 classes have no test".
        buttons.add(new JLabel(uncoveredClasses.size() + " of " + classBoxes.size() + " classes have no test"));

        JPanel panel = new JPanel(new BorderLayout(4, 4));
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * 打开类的方法与框架设置，确定后记入该类的配置并选中该类
     */
    private void configure(PsiClass psiClass) {
        CreateTestDialog dialog = new CreateTestDialog(psiClass, true);
        GenerateTestsModel model = configMap.get(psiClass);
        // Restores the choices confirmed earlier; on first open the dialog keeps its own defaults.
        if (model != null) {
            dialog.setFrameworks(model.getTestFramework().getValue(), model.getMockFramework().getValue());
            dialog.setSelectedMethods(model.getSelectedMethods());
        }
        // Cancel leaves both the stored model and the box alone; OK replaces the model and checks
        // the box.
        if (dialog.showAndGet()) {
            configMap.put(psiClass, toModel(dialog));
            classBoxes.get(psiClass).setSelected(true);
        }
    }

    /**
     * Framework values are turned back into enums by value, and the model copies the method list.
     */
    private static GenerateTestsModel toModel(CreateTestDialog dialog) {
        return new GenerateTestsModel(TestFrameworkEnum.getInstanceByValue(dialog.getTestFramework()),
            MockFrameworkEnum.getInstanceByValue(dialog.getMockFramework()), dialog.getSelectedMethod());
    }

    @Override
    protected String doValidate() {
        // A non-null message means invalid, and it is returned while no box is checked.
        return getSelectedClasses().isEmpty() ? "Select at least one class." : null;
    }

    /**
     * 选中的类，按列表顺序
     *
     * @return 类
     */
    public List<PsiClass> getSelectedClasses() {
        List<PsiClass> selected = new ArrayList<>();
        classBoxes.forEach((psiClass, box) -> {
            if (box.isSelected()) {
                selected.add(psiClass);
            }
        });
        return selected;
    }

    /**
     * 选中类的配置：设置过的类用其设置，其余用默认配置（模块已有的框架、全部可测试方法）；没有可测试方法的类不在其中
     *
     * @return 类到配置的映射
     */
    public Map<PsiClass, GenerateTestsModel> getConfigMap() {
        // HashMap, so iterating the result does not follow the list order; use getSelectedClasses
        // for that.
        Map<PsiClass, GenerateTestsModel> result = new HashMap<>();
        for (PsiClass psiClass : getSelectedClasses()) {
            GenerateTestsModel model = configMap.get(psiClass);
            if (model == null) {
                // Defaults are computed when this is called, not when the dialog opened; an
                // unconfigured class with no testable methods is left out, so the map can be
                // smaller than the selection.
                List<PsiMethod> methods = CreateTestDialog.testableMethods(psiClass);
                if (methods.isEmpty()) {
                    continue;
                }
                // defaults[0] is the test framework value and defaults[1] the mock framework
                // value.
                String[] defaults = JavaLLMBasedUTGenerationDialog.defaultFrameworks(psiClass);
                model = new GenerateTestsModel(TestFrameworkEnum.getInstanceByValue(defaults[0]),
                    MockFrameworkEnum.getInstanceByValue(defaults[1]), methods);
            }
            result.put(psiClass, model);
        }
        return result;
    }
}
