// Stand-in for IntelliJ's DialogWrapper: a modal Swing dialog around the subclass's center panel with OK and
// Cancel. Under a display it is shown and waits for the user; with java.awt.headless (or no display) it is not
// shown and showAndGet() returns true, so the subclass's components keep their preset choices.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;

    public static final int CANCEL_EXIT_CODE = 1;

    private final Project project;

    private String title = "";

    private JComponent centerPanel;

    private JDialog dialog;

    private JButton okButton;

    private boolean okActionEnabled = true;

    private int exitCode = CANCEL_EXIT_CODE;

    protected DialogWrapper(Project project) {
        this(project, true);
    }

    protected DialogWrapper(Project project, boolean canBeParent) {
        this.project = project;
    }

    protected DialogWrapper(boolean canBeParent) {
        this(null, canBeParent);
    }

    /**
     * Builds the center panel; subclasses call it at the end of their constructor, once their fields are set.
     */
    protected void init() {
        centerPanel = createCenterPanel();
    }

    protected abstract JComponent createCenterPanel();

    /**
     * Checks the user's input before OK closes the dialog; a non-null message keeps it open.
     */
    protected String doValidate() {
        return null;
    }

    public Project getProject() {
        return project;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
        if (dialog != null) {
            dialog.setTitle(this.title);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setOKActionEnabled(boolean enabled) {
        okActionEnabled = enabled;
        if (okButton != null) {
            okButton.setEnabled(enabled);
        }
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isOK() {
        return exitCode == OK_EXIT_CODE;
    }

    public static boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    /**
     * Shows the modal dialog and returns true when the user pressed OK. Headless: returns true at once with the
     * preset choices (OK is then subject to doValidate, like a press on OK).
     */
    public boolean showAndGet() {
        show();
        return isOK();
    }

    public void show() {
        if (centerPanel == null) {
            init();
        }
        if (isHeadless()) {
            exitCode = okActionEnabled && doValidate() == null ? OK_EXIT_CODE : CANCEL_EXIT_CODE;
            return;
        }
        if (EventQueue.isDispatchThread()) {
            showModal();
            return;
        }
        try {
            EventQueue.invokeAndWait(this::showModal);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            exitCode = CANCEL_EXIT_CODE;
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    private void showModal() {
        exitCode = CANCEL_EXIT_CODE;
        dialog = new JDialog((java.awt.Frame) null, title, true);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doCancelAction();
            }
        });
        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        if (centerPanel != null) {
            content.add(centerPanel, BorderLayout.CENTER);
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        okButton = new JButton("OK");
        okButton.setEnabled(okActionEnabled);
        okButton.addActionListener(e -> doOKAction());
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> doCancelAction());
        buttons.add(okButton);
        buttons.add(cancelButton);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        dialog = null;
        okButton = null;
    }

    protected void doOKAction() {
        String error = doValidate();
        if (error != null) {
            JOptionPane.showMessageDialog(dialog, error, title, JOptionPane.WARNING_MESSAGE);
            return;
        }
        close(OK_EXIT_CODE);
    }

    public void doCancelAction() {
        close(CANCEL_EXIT_CODE);
    }

    public void close(int code) {
        exitCode = code;
        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }
}
