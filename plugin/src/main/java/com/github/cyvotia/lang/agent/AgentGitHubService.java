/*
 * Signs users in and out of GitHub through the agent process and caches the agent's latest
 * authentication status. The constructor listens for plugin status changes and asks the agent
 * again when they suggest the cached sign-in is stale. refreshStatus, sign-in results and sign-out
 * all go through updateStatus, which stores the result and publishes the matching plugin status.
 * loginInteractive runs on the EDT and picks a flow; the device flow requests a code on a pooled
 * thread, shows it on the EDT, then confirms. Failures become error notifications.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.CopilotBundle;
import com.github.cyvotia.github.IdeaGitHubAccounts;
import com.github.cyvotia.lang.agent.commands.AuthProviderSettings;
import com.github.cyvotia.lang.agent.commands.AuthStatusResult;
import com.github.cyvotia.lang.agent.commands.CheckStatusCommand;
import com.github.cyvotia.lang.agent.commands.SignInConfirmCommand;
import com.github.cyvotia.lang.agent.commands.SignInInitiateCommand;
import com.github.cyvotia.lang.agent.commands.SignInInitiateResult;
import com.github.cyvotia.lang.agent.commands.SignInWithCodeFlowCommand;
import com.github.cyvotia.lang.agent.commands.SignOutCommand;
import com.github.cyvotia.settings.CopilotApplicationSettings;
import com.github.cyvotia.settings.general.GeneralConfigurable;
import com.github.cyvotia.status.CopilotStatus;
import com.github.cyvotia.status.CopilotStatusListener;
import com.github.cyvotia.status.CopilotStatusService;
import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import java.awt.datatransfer.StringSelection;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Signs in and out through the agent (device flow: signInInitiate, the code shown to the user,
 * signInConfirm) and keeps the agent's last answer about who is signed in.
 */
public class AgentGitHubService extends AbstractAgentGitHubService implements Disposable {
    private static final Logger LOG = Logger.getInstance(AgentGitHubService.class);
    private static final String NOTIFICATION_GROUP = "copilot.notifications";
    /**
     * Bound for the blocking waits of the device flow's first step and of logout.
     */
    private static final int AGENT_TIMEOUT_SECONDS = 30;

    /**
     * Volatile because it is written from agent callbacks and pooled threads and read from any
     * thread.
     */
    private volatile @Nullable AuthStatusResult status;
    /**
     * Lets the unforced login notification show only once for the life of this service.
     */
    private final AtomicBoolean loginNotificationShown = new AtomicBoolean();

    public AgentGitHubService() {
        // The agent reports "not authorized" also when nobody is signed in, and "normal" once
        // someone is: ask it who is signed in when its status and ours disagree.
        ApplicationManager.getApplication().getMessageBus().connect(this).subscribe(CopilotStatusListener.TOPIC,
                (CopilotStatusListener) (newStatus, message) -> {
                    // For example, a cached signed-in state with Ready from the agent needs no
                    // query, while a cached signed-out state with Ready does.
                    boolean signedIn = isSignedIn();
                    if (newStatus == CopilotStatus.NotAuthorized
                            || (!signedIn && (newStatus == CopilotStatus.Ready || newStatus == CopilotStatus.CompletionInProgress))) {
                        // Not on this thread: a fast answer would publish its status inside this delivery, and the
                        // listeners after this one would then hear the older status last.
                        ApplicationManager.getApplication().executeOnPooledThread(() -> { refreshStatus(); });
                    }
                });
    }

    public AuthStatusResult getStatus() {
        return status;
    }

    @Override
    public boolean isSignedIn() {
        AuthStatusResult current = status;
        return current != null && current.isSignedIn();
    }

    @Override
    public @NotNull CompletableFuture<AuthStatusResult> refreshStatus() {
        // Completed from the agent's callbacks; on an error the cached status is left as it was.
        CompletableFuture<AuthStatusResult> future = new CompletableFuture<>();
        agent().executeCommand(new CheckStatusCommand(false, true))
                .onSuccess(result -> {
                    updateStatus(result);
                    future.complete(result);
                })
                .onError(future::completeExceptionally);
        return future;
    }

    /**
     * Keeps the new state and publishes the plugin status that follows from it. A new state is published even when the
     * plugin status stays the same: a listener that read the state during another status delivery may have read the old one.
     */
    public void updateStatus(@Nullable AuthStatusResult result) {
        // Compared before the assignment, so it says whether the new result differs from the
        // previous one.
        boolean changed = !Objects.equals(status, result);
        status = result;
        // A null result still replaces the cached one, making isSignedIn false, but no plugin
        // status is published for it.
        if (result == null || result.getStatus() == null) return;
        CopilotStatus pluginStatus = switch (result.getStatus()) {
            // An Ok or MaybeOk answer without a user still counts as not signed in.
            case Ok, MaybeOk -> result.getUser() != null ? CopilotStatus.Ready : CopilotStatus.NotSignedIn;
            case NotSignedIn, TokenInvalid -> CopilotStatus.NotSignedIn;
            case NotAuthorized -> CopilotStatus.NotAuthorized;
            case FailedToGetToken -> CopilotStatus.AgentError;
        };
        CopilotStatusService.notifyApplication(pluginStatus, result.getErrorMessage(), changed);
    }

    @Override
    protected void loginWithProvider(@NotNull Project project, @NotNull AuthProviderChoice choice, @NotNull String source) {
        LOG.info("sign-in from " + source + " with " + choice);
        // The enterprise server is the settings' authentication provider URL; while none is set, the General page asks for it.
        if (choice == AuthProviderChoice.GHE && AuthProviderSettings.basedOn(CopilotApplicationSettings.settings()) == null) {
            ShowSettingsUtil.getInstance().editConfigurable(project, new GeneralConfigurable());
            // If the settings dialog is closed without an enterprise URL, sign-in stops here.
            if (AuthProviderSettings.basedOn(CopilotApplicationSettings.settings()) == null) return;
        }
        loginInteractive(project);
    }

    @Override
    public void loginInteractive(@NotNull Project project, @Nullable String githubAppId) {
        // The flow choice and the dialogs must run on the EDT; a call from another thread reposts
        // itself with the same arguments.
        if (!ApplicationManager.getApplication().isDispatchThread()) {
            ApplicationManager.getApplication().invokeLater(() -> loginInteractive(project, githubAppId));
            return;
        }
        InteractiveLoginFlow.AuthFlow flow = new InteractiveLoginFlow(project, this, new IdeaGitHubAccounts()).pickAuthFlow();
        LOG.info("sign-in flow: " + flow);
        switch (flow) {
            case DeviceFlow -> loginWithDeviceFlow(project);
            // Both flows are done by the agent through the same code-flow command.
            case NativeIDEToken, OAuthCodeFlow -> agent().executeCommand(new SignInWithCodeFlowCommand())
                    .onSuccess(this::signedIn)
                    .onError(error -> signInFailed(project, error));
            case Cancel -> LOG.info("sign-in cancelled");
        }
    }

    private void loginWithDeviceFlow(@NotNull Project project) {
        // Captured on the calling EDT so the code dialog posted later runs in the same modality,
        // for example inside an open modal dialog.
        ModalityState modality = ModalityState.current();
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            SignInInitiateResult code;
            try {
                // Blocks this pooled thread for at most thirty seconds; a timeout or agent error
                // is reported as a failed sign-in.
                code = agent().executeCommand(new SignInInitiateCommand()).blockingGet(AGENT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (Exception e) {
                signInFailed(project, e);
                return;
            }
            if (code == null) {
                signInFailed(project, new IllegalStateException("no answer to signInInitiate"));
                return;
            }
            // When the agent says someone is already signed in, only the cached status is
            // refreshed and no code is shown.
            if (code.isAlreadySignedIn()) {
                refreshStatus();
                return;
            }
            ApplicationManager.getApplication().invokeLater(() -> showDeviceCode(project, code), modality);
        });
    }

    private void showDeviceCode(@NotNull Project project, @NotNull SignInInitiateResult code) {
        int answer = Messages.showOkCancelDialog(project,
                CopilotBundle.get("copilot.auth.deviceCode.message", code.getUserCode(), code.getVerificationUri()),
                CopilotBundle.get("copilot.auth.deviceCode.title"),
                CopilotBundle.get("copilot.auth.deviceCode.ok"),
                CopilotBundle.get("copilot.auth.deviceCode.cancel"),
                Messages.getInformationIcon());
        // Any answer but OK ends the flow without sending the confirm command.
        if (answer != Messages.OK) {
            LOG.info("device sign-in cancelled");
            return;
        }
        String userCode = code.getUserCode();
        if (userCode != null) {
            // The user code goes to the clipboard so it can be pasted on the verification page the
            // browser opens next.
            CopyPasteManager.getInstance().setContents(new StringSelection(userCode));
        }
        if (code.getVerificationUri() != null) {
            BrowserUtil.browse(code.getVerificationUri());
        }
        agent().executeCommand(new SignInConfirmCommand(userCode))
                .onSuccess(this::signedIn)
                .onError(error -> signInFailed(project, error));
    }

    private void signedIn(@Nullable AuthStatusResult result) {
        updateStatus(result);
        // Every result is cached, but the success notification shows only when the result says
        // someone is signed in.
        if (result != null && result.isSignedIn()) {
            LOG.info("signed in as " + result.getUser());
            notify(null, CopilotBundle.get("copilot.auth.signedIn", result.getUser()), NotificationType.INFORMATION);
        }
    }

    private void signInFailed(@Nullable Project project, @NotNull Throwable error) {
        LOG.warn("sign-in failed", error);
        // String.valueOf turns a missing error message into the text null rather than failing.
        notify(project, CopilotBundle.get("copilot.auth.signInFailed", String.valueOf(error.getMessage())), NotificationType.ERROR);
    }

    @Override
    public void logout() {
        try {
            // Blocks the calling thread for up to thirty seconds while the agent signs out, then
            // caches its answer.
            updateStatus(agent().executeCommand(new SignOutCommand()).blockingGet(AGENT_TIMEOUT_SECONDS, TimeUnit.SECONDS));
        } catch (Exception e) {
            LOG.warn("sign-out failed", e);
            // After a failed sign-out the agent is asked again so the cached state matches its
            // actual state.
            refreshStatus();
        }
    }

    @Override
    public void showLoginNotification(@NotNull Project project, boolean force) {
        // A forced call always shows the notification and leaves the flag unchanged; an unforced
        // one shows only if none was shown before.
        if (!force && !loginNotificationShown.compareAndSet(false, true)) return;
        Notification notification = new Notification(NOTIFICATION_GROUP, CopilotBundle.get("copilot.auth.notification.title"),
                CopilotBundle.get("copilot.auth.notification.content"), NotificationType.INFORMATION);
        // Clicking the action expires the notification and starts the interactive sign-in for the
        // same project.
        notification.addAction(NotificationAction.createSimpleExpiring(CopilotBundle.get("copilot.auth.notification.signIn"),
                () -> loginInteractive(project)));
        Notifications.Bus.notify(notification, project);
    }

    private static void notify(@Nullable Project project, @NotNull String content, @NotNull NotificationType type) {
        // A null project makes the notification application-wide rather than tied to one project.
        Notifications.Bus.notify(new Notification(NOTIFICATION_GROUP, CopilotBundle.get("copilot.auth.notification.title"), content, type), project);
    }

    private static @NotNull CopilotAgentProcessService agent() {
        return CopilotAgentProcessService.getInstance();
    }

    /**
     * Nothing to release here; the message bus connection made in the constructor is tied to this
     * disposable and closes with it.
     */
    @Override
    public void dispose() {
    }
}
