/*
 * Builds the coding agent jobs tool window and keeps its availability in step with the feature
 * gate. shouldBeAvailable sets the initial state, and init subscribes to feature-flag and settings
 * events that toggle availability later. createToolWindowContent fills the window with a jobs view
 * and a refresh title action. Availability changes are posted to the UI thread and applied to
 * every open project's window with this ID.
 */
package com.github.cyvotia.github.codingAgent.toolWindow

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.codingAgent.Utils
import com.github.cyvotia.github.codingAgent.view.GitHubCodingAgentJobsView
import com.github.cyvotia.settings.CopilotApplicationState
import com.github.cyvotia.settings.CopilotSettingsListener
import com.github.cyvotia.settings.SettingKey
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import kotlinx.coroutines.CoroutineScope

public class GitHubCodingAgentJobsToolWindowFactory(
    private val coroutineScope: CoroutineScope,
) : ToolWindowFactory, DumbAware {
    companion object {
        /**
         * updateToolWindowAvailability looks the window up in each project by this ID, so a window
         * under any other ID is never toggled.
         */
        public const val ID: String = "GitHub Coding Agent Jobs"
    }

    override fun init(toolWindow: ToolWindow) {
        val messageBus = ApplicationManager.getApplication().messageBus
        // The connection is tied to the project's CopilotPluginService, so both subscriptions end
        // when that service is disposed.
        val connection =
            messageBus.connect(CopilotPluginService.getInstance(toolWindow.project))
        connection.subscribe(
            CopilotFeatureFlagsListener.TOPIC,
            CopilotFeatureFlagsListener { featureFlags ->
                val isEnabled = Utils.isCodingAgentFeatureEnabled(featureFlags)
                // Uses the flags delivered with the event rather than the copy cached in
                // FeatureFlagManager.
                updateToolWindowAvailability(isEnabled)
            },
        )
        connection.subscribe(
            CopilotApplicationState.SETTINGS_TOPIC,
            object : CopilotSettingsListener {
                override fun onSettingsChanged(key: SettingKey) {
                    // Other setting keys are ignored. The event carries no flags, so the cached
                    // flags are read through the no-argument overload.
                    if (key === SettingKey.ENABLE_CODING_AGENT) {
                        updateToolWindowAvailability(Utils.isCodingAgentFeatureEnabled())
                    }
                }
            },
        )
    }

    /**
     * Updates the availability of the tool window for all open projects.
     *
     * @param isEnabled whether the tool window should be available
     */
    private fun updateToolWindowAvailability(isEnabled: Boolean) {
        // Runs later on the UI thread under a read action. It updates every open project, not just
        // the one this window belongs to, and skips projects already disposed.
        ApplicationManager.getApplication().invokeLater {
            ApplicationManager.getApplication().runReadAction(
                Runnable {
                    for (project in ProjectManager.getInstance().openProjects) {
                        if (!project.isDisposed) {
                            val toolWindow =
                                ToolWindowManager.getInstance(project)
                                    .getToolWindow(ID)
                            if (toolWindow != null) {
                                toolWindow.setAvailable(isEnabled)
                            }
                        }
                    }
                }
            )
        }
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        // When the feature is off at creation time, the window gets no content.
        if (!Utils.isCodingAgentFeatureEnabled()) {
            return
        }

        val view = GitHubCodingAgentJobsView(project, toolWindow, coroutineScope)
        val content = ContentFactory.getInstance().createContent(view.panel, "", false)

        // The refresh action reloads the existing jobs view in place from the window's title bar.
        val refreshAction =
            object : DumbAwareAction(
                CopilotBundle.get("toolWindow.codingAgentJobs.refresh.action.text"),
                CopilotBundle.get("toolWindow.codingAgentJobs.refresh.action.description"),
                AllIcons.Actions.Refresh,
            ) {
                override fun actionPerformed(e: AnActionEvent) {
                    view.refreshJobs()
                }
            }
        toolWindow.setTitleActions(listOf(refreshAction))
        toolWindow.contentManager.addContent(content)
    }

    /**
     * Gives the initial availability from cached flags. Later changes arrive through the
     * subscriptions made in init.
     */
    override fun shouldBeAvailable(project: Project): Boolean = Utils.isCodingAgentFeatureEnabled()
}
