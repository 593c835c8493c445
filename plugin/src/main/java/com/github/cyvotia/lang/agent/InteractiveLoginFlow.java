/*
 * Decides which sign-in route to take. pickAuthFlow first refreshes the GitHub service status,
 * waiting at most 65 seconds, and then works from whether the service is signed in. If it is not,
 * the user picks a route in a dialog. Picking the IDE token can open the GitHub settings and check
 * the IDE account again, and it can end in a prompt offering device flow instead. The three dialog
 * methods are protected instance methods that pickAuthFlow calls and that a subclass may override.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.CopilotBundle;
import com.github.cyvotia.github.GitHubService;
import com.github.cyvotia.github.IdeaGitHubAccounts;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageConstants;
import com.intellij.openapi.ui.MessageDialogBuilder;
import com.intellij.openapi.ui.Messages;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

public class InteractiveLoginFlow {

    public enum AuthFlow {
        DeviceFlow, NativeIDEToken, OAuthCodeFlow, Cancel
    }

    private final Project project;
    private final GitHubService ghService;
    private final IdeaGitHubAccounts ideGhAccounts;
    private final Logger logger = Logger.getInstance(InteractiveLoginFlow.class);

    public InteractiveLoginFlow(@NotNull Project project, GitHubService ghService, IdeaGitHubAccounts ideGhAccounts) {
        this.project = project;
        this.ghService = ghService;
        this.ideGhAccounts = ideGhAccounts;
    }

    public AuthFlow pickAuthFlow() {
        try {
            // A failure or timeout is only logged, and the decision then uses whatever sign-in
            // state the service already holds.
            ghService.refreshStatus().get(65, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interrupt, and treats
            // the interrupt as a cancel.
            Thread.currentThread().interrupt();
            return AuthFlow.Cancel;
        } catch (ExecutionException | TimeoutException e) {
            logger.warn("refreshStatus failed or timed out, using cached status", e);
        }
        boolean hasDeviceAuth = ghService.isSignedIn();
        if (!hasDeviceAuth) {
            // The dialog yields DeviceFlow, NativeIDEToken or Cancel, and the first and last are
            // returned as they are.
            AuthFlow userFlowChoice = askWhichAuthFlowToUse();
            if (userFlowChoice != AuthFlow.NativeIDEToken) {
                return userFlowChoice;
            }
            if (!ideGhAccounts.hasNecessaryAccountSetup()) {
                // The settings dialog blocks until it closes, so the check below sees any account
                // the user just added.
                showGitHubAuthSettingsModally();
            }
            if (ideGhAccounts.hasNecessaryAccountSetup()) {
                return AuthFlow.NativeIDEToken;
            }

            // OK falls through to the checks after this block, which normally end in DeviceFlow
            // because the IDE account check has just failed.
            boolean continueWithDevice = askToContinueWithoutIDEToken();
            if (!continueWithDevice) return AuthFlow.Cancel;
        }
        // Reached when already signed in, which gives DeviceFlow, or after the user agreed to
        // continue without the IDE token.
        if (ideGhAccounts.hasNecessaryAccountSetup() && !ghService.isSignedIn()) {
            return AuthFlow.NativeIDEToken;
        }
        return AuthFlow.DeviceFlow;
    }

    protected boolean askToContinueWithoutIDEToken() {
        return MessageDialogBuilder
                .okCancel(CopilotBundle.get("copilot.auth.flowDialogTitle"),
                        CopilotBundle.get("copilot.auth.continueWithoutIDE"))
                .ask(project);
    }

    protected void showGitHubAuthSettingsModally() {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, "settings.github");
    }

    protected @MessageConstants.YesNoCancelResult AuthFlow askWhichAuthFlowToUse() {
        // The second button reads as a setup prompt, or as a login naming the user when an IDE
        // account already exists.
        String ideFlowText = CopilotBundle.get("copilot.auth.configure");
        if (ideGhAccounts.hasNecessaryAccountSetup()) {
            ideFlowText = CopilotBundle.get("copilot.auth.loginViaIDE", ideGhAccounts.getUsername());
        }
        int result = MessageDialogBuilder.yesNoCancel(CopilotBundle.get("copilot.auth.flowDialogTitle"), CopilotBundle.get("copilot.auth.flowDialogQuestion"))
                .yesText(CopilotBundle.get("copilot.auth.flowDialogDeviceFlow"))
                .noText(ideFlowText)
                .cancelText(CopilotBundle.get("copilot.auth.flowDialogCancel"))
                .show(project);
        AuthFlow flow;
        // Closing the dialog or any other result code maps to Cancel.
        switch (result) {
            case Messages.YES:
                flow = AuthFlow.DeviceFlow;
                break;
            case Messages.NO:
                flow = AuthFlow.NativeIDEToken;
                break;
            case Messages.CANCEL:
            default:
                flow = AuthFlow.Cancel;
                break;
        }
        return flow;
    }

}
