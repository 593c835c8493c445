package com.github.cyvotia.statusBar;

import com.github.cyvotia.github.GitHubService;
import com.github.cyvotia.lang.agent.AgentGitHubService;
import com.github.cyvotia.lang.agent.commands.AuthStatusResult;
import com.github.cyvotia.status.CopilotStatus;
import com.github.cyvotia.status.CopilotStatusService;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Status item action - populated in {@link #update}, then shown as read-only.
 */
class CopilotStatusItemAction extends AnAction implements DumbAware {

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // Update runs on a background thread, so the status and auth lookups below are not made on the
    // UI thread.
    return ActionUpdateThread.BGT;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    // Disabled so the item shows as read-only and clicking it never triggers anything.
    presentation.setEnabled(false);

    final Pair<CopilotStatus, String> status = CopilotStatusService.getCurrentStatus();
    final String userName = resolveGitHubUserName();
    // With a user name the label reads "<user> (status: <text>)", otherwise "Status: <text>".
    final String text = userName != null
                        ? userName + " (status: " + status.getFirst().getPresentableText() + ")"
                        : "Status: " + status.getFirst().getPresentableText();

    presentation.setText(text, /* computeDescription = */ false);
  }

  /**
   * Returns the GitHub user from the agent's auth status, or {@code null}
   * when no agent status is available or the user has not signed in.
   */
  private static @Nullable String resolveGitHubUserName() {
    GitHubService service = GitHubService.getInstance();
    // Only the agent-based service exposes an auth status; any other implementation yields null
    // here.
    if (service instanceof AgentGitHubService) {
      AuthStatusResult authStatus = ((AgentGitHubService)service).getStatus();
      // A missing or signed-out status gives null, so the label falls back to the status alone.
      if (authStatus != null && authStatus.isSignedIn()) {
        return authStatus.getUser();
      }
    }
    return null;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // no-op: the menu item is read-only
  }
}
