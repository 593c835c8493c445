/*
 * Lets the user choose GitHub.com or an enterprise server in a dialog and passes the choice to the
 * subclass's loginWithProvider, together with where the sign-in began. The one-argument
 * loginInteractive forwards to the two-argument one with a null app id.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.github.GitHubService;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the GitHub service that signs in through the agent: the choice of auth provider.
 */
public abstract class AbstractAgentGitHubService implements GitHubService {

    public enum AuthProviderChoice {
        GITHUB, GHE
    }

    @Override
    public void selectLoginMethod(@NotNull Project project, @NotNull String source) {
        LoginSelectionDialogWrapper dialog = new LoginSelectionDialogWrapper(project);
        dialog.show();
        AuthProviderChoice choice = dialog.getUserChoice();
        // When the dialog gives no choice, nothing further happens and no sign-in starts.
        if (choice != null) {
            loginWithProvider(project, choice, source);
        }
    }

    protected abstract void loginWithProvider(@NotNull Project project, @NotNull AuthProviderChoice choice, @NotNull String source);

    @Override
    public void loginInteractive(@NotNull Project project) {
        loginInteractive(project, null);
    }
}
