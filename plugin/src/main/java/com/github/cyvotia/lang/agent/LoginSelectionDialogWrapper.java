/*
 * A modal, non-resizable dialog in which the user picks GitHub or GitHub Enterprise. The
 * Kotlin-built panel gets two callbacks. Each callback records the choice and closes the dialog as
 * OK, and the caller reads the result through getUserChoice afterwards.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.CopilotBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogPanel;
import com.intellij.openapi.ui.DialogWrapper;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoginSelectionDialogWrapper extends DialogWrapper {

    /**
     * Field initializers run after the DialogWrapper constructor and before init() in the
     * constructor body, so the panel exists when createCenterPanel is called.
     */
    private final DialogPanel panel = LoginSelectionDialogPanelKt.loginSelectionPanel(this::selectGitHub, this::selectGitHubEnterprise);
    private AbstractAgentGitHubService.AuthProviderChoice userChoice;

    public LoginSelectionDialogWrapper(@NotNull Project project) {
        super(project, true);
        setTitle(CopilotBundle.get("copilot.chat.sign.in.panel.button"));
        setModal(true);
        setResizable(false);
        init();
    }

    private void selectGitHub() {
        userChoice = AbstractAgentGitHubService.AuthProviderChoice.GITHUB;
        // Exit code 0 together with isOk true closes the dialog the same way its OK button would.
        close(0, true);
    }

    private void selectGitHubEnterprise() {
        userChoice = AbstractAgentGitHubService.AuthProviderChoice.GHE;
        close(0, true);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return panel;
    }

    @Nullable
    @Override
    protected JComponent createSouthPanel() {
        // Returning null removes the button row, so the panel's two choices and the window close
        // are the only ways out.
        return null;
    }

    /**
     * Null when the dialog was closed without either choice.
     */
    public @Nullable AbstractAgentGitHubService.AuthProviderChoice getUserChoice() {
        return userChoice;
    }
}
