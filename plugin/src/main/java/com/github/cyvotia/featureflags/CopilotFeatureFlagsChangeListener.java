/*
 * Adds or removes the chat tool window each time feature flags arrive. onFeatureFlags reads the
 * current window through the field's manager and combines the chat flag with the debug switch. It
 * then queues either registration or unregistration with invokeLater, so all window changes happen
 * later on the application's UI thread rather than in the caller's thread.
 */
package com.github.cyvotia.featureflags;

import com.github.cyvotia.CopilotIcons;
import com.github.cyvotia.chat.window.CopilotChatToolWindowFactory;
import com.github.cyvotia.platform.utils.ProjectUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;

import org.jetbrains.annotations.NotNull;

/**
 * Registers or unregisters the "GitHub Copilot Chat" tool window depending on the received feature flags.
 * 
 * This functionality is hidden behind the system property "github.copilot.advanced.debug.conversation" or the
 * environment variable "GITHUB_COPILOT_ADVANCED_DEBUG_CONVERSATION". If neither is set to "true", the
 * {@link CopilotFeatureFlags#isChatEnabled()} flag is ignored and the chat tool window is not registered.
 */
public class CopilotFeatureFlagsChangeListener implements CopilotFeatureFlagsListener, DumbAware {

	private static final String TOOL_WINDOW_ID = "GitHub Copilot Chat";

	/**
	 * Refreshed from the best project each time flags arrive; lookups and
	 * unregistration use it, while registration picks its own project at run time.
	 */
	ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(ProjectManager.getInstance().getDefaultProject());

	@Override
	public void onFeatureFlags(@NotNull CopilotFeatureFlags featureFlags) {

		toolWindowManager = ToolWindowManager.getInstance(ProjectUtils.INSTANCE.getBestProject());
		var chatToolWindow = toolWindowManager.getToolWindow(TOOL_WINDOW_ID);

		var shouldRegister = featureFlags.isChatEnabled() && chatToolWindow == null;

		var isEnabled = "true".equals(System.getProperty("github.copilot.advanced.debug.conversation"))
				|| "true".equals(System.getenv("GITHUB_COPILOT_ADVANCED_DEBUG_CONVERSATION"));

		// Registration needs both conditions to be true; the window is unregistered only when
		// the debug switch is on and chat is off.
		if (isEnabled && shouldRegister) {
			registerCopilotChat();
		} else if (isEnabled && !featureFlags.isChatEnabled()) {
			unregisterCopilotChat(chatToolWindow);
		}
	}

	private void unregisterCopilotChat(ToolWindow chatToolWindow) {
		var toolWindowManager = this.toolWindowManager;
		ApplicationManager.getApplication().invokeLater(() -> {
			if (chatToolWindow != null) {
				chatToolWindow.hide();
			}

			// Runs whether or not a window was found, so this step does not depend on the earlier
			// lookup.
			toolWindowManager.unregisterToolWindow(TOOL_WINDOW_ID);
		});
	}

	private void registerCopilotChat() {
		ApplicationManager.getApplication().invokeLater(() -> {
			var project = ProjectUtils.INSTANCE.getBestProject();
			var toolWindowManager = ToolWindowManager.getInstance(project);
			toolWindowManager.invokeLater(() -> {
				// Checked again inside the queued task, because the window may have been
				// registered after the outer task was scheduled.
				if (toolWindowManager.getToolWindow(TOOL_WINDOW_ID) == null) {
					var chatToolWindow = toolWindowManager.registerToolWindow(TOOL_WINDOW_ID, false,
							ToolWindowAnchor.RIGHT);
					chatToolWindow.setIcon(CopilotIcons.COPILOT);
					// The factory fills the new window with its content for the same project whose
					// manager registered it.
					new CopilotChatToolWindowFactory().createToolWindowContent(project, chatToolWindow);
				}
			});
		});

	}
}
