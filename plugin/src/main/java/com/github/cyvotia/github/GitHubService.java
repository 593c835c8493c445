package com.github.cyvotia.github;

import com.github.cyvotia.lang.agent.commands.AuthStatusResult;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sign-in to GitHub for the plugin: who is signed in, and the sign-in and sign-out flows.
 */
public interface GitHubService {

    static @NotNull GitHubService getInstance() {
        return ApplicationManager.getApplication().getService(GitHubService.class);
    }

    boolean isSignedIn();

    /**
     * Asks again who is signed in; the future ends with the new state.
     */
    @NotNull CompletableFuture<AuthStatusResult> refreshStatus();

    /**
     * Lets the user pick GitHub or GitHub Enterprise, then signs in.
     */
    void selectLoginMethod(@NotNull Project project, @NotNull String source);

    void loginInteractive(@NotNull Project project);

    void loginInteractive(@NotNull Project project, @Nullable String githubAppId);

    void logout();

    /**
     * A notification that offers to sign in; without force it is shown once per session.
     */
    void showLoginNotification(@NotNull Project project, boolean force);
}
