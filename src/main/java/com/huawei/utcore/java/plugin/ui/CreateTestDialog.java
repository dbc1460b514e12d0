/*
 * Builds a dialog for one class that lets the user pick a test framework, a mock framework and the
 * class's methods to generate tests for. The constructor seeds both combo boxes from the
 * frameworks found for the class's module. It then creates one checkbox per testable method, in
 * source order, before init() lays out the panel. Validation needs at least one ticked method and
 * must pass the PowerMock/JUnit4 check shared with the single-method dialog. Callers can preset
 * state with setSelectedMethods and setFrameworks, and they read the result through the getters.
 */
package com.huawei.utcore.java.plugin.ui;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 为一个类生成单元测试的对话框：选择测试框架、mock框架和要测试的方法（可测试的方法：有方法体的非私有、非构造方法）
 */
public class CreateTestDialog extends DialogWrapper {
    /**
     * Items are the enum values in constant order, taken from the helper the single-method dialog
     * also uses.
     */
    private final JComboBox<String> testFrameworkBox =
        new JComboBox<>(JavaLLMBasedUTGenerationDialog.testFrameworkValues());

    private final JComboBox<String> mockFrameworkBox =
        new JComboBox<>(JavaLLMBasedUTGenerationDialog.mockFrameworkValues());

    /**
     * Insertion order is kept, so the checkbox list and getSelectedMethod both follow the order
     * returned by testableMethods.
     */
    private final Map<PsiMethod, JCheckBox> methodBoxes = new LinkedHashMap<>();

    /**
     * @param psiClass 源类
     * @param selectAll true时所有可测试的方法预先选中，否则都不选中
     */
    public CreateTestDialog(PsiClass psiClass, boolean selectAll) {
        super(psiClass.getProject(), true);
        // defaults[0] is the test framework and defaults[1] the mock framework.
        String[] defaults = JavaLLMBasedUTGenerationDialog.defaultFrameworks(psiClass);
        testFrameworkBox.setSelectedItem(defaults[0]);
        mockFrameworkBox.setSelectedItem(defaults[1]);
        for (PsiMethod method : testableMethods(psiClass)) {
            // The label is the name plus the raw parameter list text, e.g. "add(int a, int b)". It
            // is read under ReadAction because PSI access needs the read lock.
            String label = ReadAction.compute(() -> method.getName() + method.getParameterList().getText());
            methodBoxes.put(method, new JCheckBox(label, selectAll));
        }
        setTitle("Generate Unit Tests for " + ReadAction.compute(psiClass::getName));
        // init() must run last: it builds the center panel from methodBoxes, so the map has to be
        // filled first.
        init();
    }

    /**
     * 类中可测试的方法：有方法体的非私有、非构造方法，按源码顺序
     *
     * @param psiClass 类
     * @return 方法
     */
    public static List<PsiMethod> testableMethods(PsiClass psiClass) {
        // Only methods with a body pass, so abstract and interface methods drop out.
        // Package-private and protected methods are kept.
        return ReadAction.compute(() -> Arrays.stream(psiClass.getMethods())
            .filter(method -> !method.isConstructor())
            .filter(method -> method.getBody() != null)
            .filter(method -> !method.hasModifierProperty("private"))
            .collect(Collectors.toList()));
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel frameworks = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.anchor = GridBagConstraints.WEST;
        JavaLLMBasedUTGenerationDialog.addRow(frameworks, constraints, 0, "Test framework:", testFrameworkBox);
        JavaLLMBasedUTGenerationDialog.addRow(frameworks, constraints, 1, "Mock framework:", mockFrameworkBox);

        JPanel methods = new JPanel();
        methods.setLayout(new BoxLayout(methods, BoxLayout.Y_AXIS));
        // With no testable methods the scroll area is empty, and doValidate then blocks
        // confirmation.
        methodBoxes.values().forEach(methods::add);
        JScrollPane scrollPane = new JScrollPane(methods);
        scrollPane.setPreferredSize(new Dimension(420, 240));
        scrollPane.setBorder(BorderFactory.createTitledBorder("Methods"));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton all = new JButton("Select All");
        // Both buttons toggle the same checkbox instances that getSelectedMethod reads, so no
        // separate state needs syncing.
        all.addActionListener(event -> methodBoxes.values().forEach(box -> box.setSelected(true)));
        JButton none = new JButton("Select None");
        none.addActionListener(event -> methodBoxes.values().forEach(box -> box.setSelected(false)));
        buttons.add(all);
        buttons.add(none);

        JPanel panel = new JPanel(new BorderLayout(4, 4));
        panel.add(frameworks, BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    @Override
    protected String doValidate() {
        // The missing-method message takes precedence over any framework conflict.
        if (getSelectedMethod().isEmpty()) {
            return "Select at least one method.";
        }
        return JavaLLMBasedUTGenerationDialog.checkFrameworks(getTestFramework(), getMockFramework());
    }

    public String getTestFramework() {
        return (String) testFrameworkBox.getSelectedItem();
    }

    public String getMockFramework() {
        return (String) mockFrameworkBox.getSelectedItem();
    }

    /**
     * 选中的方法，按源码顺序
     *
     * @return 方法
     */
    public List<PsiMethod> getSelectedMethod() {
        List<PsiMethod> selected = new ArrayList<>();
        methodBoxes.forEach((method, box) -> {
            if (box.isSelected()) {
                selected.add(method);
            }
        });
        return selected;
    }

    /**
     * 预先设置选中的方法（其余不选中）
     *
     * @param methods 方法
     */
    public void setSelectedMethods(List<PsiMethod> methods) {
        // Every checkbox is set, so methods absent from the list are unticked; list entries with
        // no checkbox have no effect.
        methodBoxes.forEach((method, box) -> box.setSelected(methods.contains(method)));
    }

    /**
     * 预先设置框架
     *
     * @param testFramework 测试框架
     * @param mockFramework mock框架
     */
    public void setFrameworks(String testFramework, String mockFramework) {
        // A non-editable JComboBox ignores a value that is not in its list, so an unknown name
        // keeps the previous selection.
        testFrameworkBox.setSelectedItem(testFramework);
        mockFrameworkBox.setSelectedItem(mockFramework);
    }
}
