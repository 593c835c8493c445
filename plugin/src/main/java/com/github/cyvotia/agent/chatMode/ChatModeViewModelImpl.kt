/*
 * Backs the main chat mode selector by exposing the user's selected mode and the mode list from
 * project services as state flows, and by forwarding selection and refresh calls to those
 * services. The list drops inline-agent kinds. The visibility of the configure link follows
 * whether custom agents are enabled in chat mode settings. Clicking the link records a telemetry
 * event away from the UI thread and opens the customization settings page.
 */
package com.github.cyvotia.agent.chatMode

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.mstelemetry.MsTelemetryService
import com.github.cyvotia.settings.SettingsNavigationUtil
import com.github.cyvotia.util.mapState
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.components.ActionLink
import com.intellij.util.application
import com.intellij.util.ui.EDT
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Base implementation of ChatModeViewModel.
 * Provides reactive chat mode management.
 */
internal class ChatModeViewModelImpl(private val project: Project) : ChatModeViewModel {

    /**
     * The service is looked up from the project on every access rather than cached.
     */
    private val chatModeService: ChatModeService
        get() = project.service<ChatModeService>()

    private val userSelectedChatModeService: UserSelectedChatModeService
        get() = project.service<UserSelectedChatModeService>()

    override val currentChatMode: StateFlow<ChatMode> = userSelectedChatModeService.selectedChatMode

    /**
     * Inline-agent kinds are filtered out, so a mode whose isInlineAgentKind is true never reaches
     * this selector's list.
     */
    override val chatModesWithState: StateFlow<List<ChatModeWithState>> = chatModeService.chatModesWithState
        .mapState { modes -> modes.filter { !(it.mode.isInlineAgentKind) } }

    private val configureActionLink = ActionLink(CopilotBundle.get("copilot.customAgent.create.title")) {
        // The click handler does nothing unless it runs on the event dispatch thread.
        if (EDT.isCurrentThreadEdt()) {
            trackConfigureAgents()
            SettingsNavigationUtil.showSettingsById(
                project,
                "com.github.cyvotia.settings.customization.CustomizationConfigurable",
            )
        }
    }

    /**
     * The same link instance is always emitted; only its visibility changes.
     */
    override val actionLink: StateFlow<ActionLink> = MutableStateFlow(configureActionLink).asStateFlow()

    override val actionLinkVisibility = project.service<ChatModeSettingsService>().settings.mapState { settings ->
        if (settings.customAgentEnablement.isEnabled) {
            ChatModeVisibility.ENABLED
        } else {
            ChatModeVisibility.DISABLED
        }
    }

    override fun selectChatMode(chatMode: ChatMode): Boolean {
        return userSelectedChatModeService.setSelectedChatMode(chatMode)
    }

    override fun refreshChatModes() {
        chatModeService.refreshChatModes()
    }

    /**
     * Writes the currently shown mode back as the selection, and ignores the Boolean that
     * setSelectedChatMode returns.
     */
    override fun stopAutoSwitch() {
        userSelectedChatModeService.setSelectedChatMode(currentChatMode.value)
    }

    private fun trackConfigureAgents() {
        // Telemetry is sent on a pooled thread so the EDT click handler does not wait on it.
        application.executeOnPooledThread {
            MsTelemetryService.getInstance().event(TELEMETRY_EVENT_CONFIG_AGENTS).track()
        }
    }

    companion object {
        const val TELEMETRY_EVENT_CONFIG_AGENTS = "custom.agents.config"
    }
}
