/*
 * Backs the inline chat mode selector through the same interface as the main one, but it reads and
 * writes the separate inline selection. Its list keeps only supported ids, which are ask always
 * and inline agent only on local development or nightly builds. It also turns disabled entries
 * into hidden ones. The current mode passes through ensureModeValid, which reads the list's
 * current value, so a selection that is not enabled falls back to an enabled mode. There is no
 * action link, and refresh does nothing.
 */
package com.github.cyvotia.agent.chatMode

import com.github.cyvotia.CopilotPlugin
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.util.mapState
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.components.ActionLink
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class InlineChatModeViewModel(private val project: Project) : ChatModeViewModel {

    private val chatModeService: ChatModeService
        get() = project.service<ChatModeService>()

    private val userSelectedChatModeService: UserSelectedChatModeService
        get() = project.service<UserSelectedChatModeService>()

    override val currentChatMode: StateFlow<ChatMode> =
        userSelectedChatModeService.selectedInlineChatMode.mapState(::ensureModeValid)

    /**
     * For example, a disabled ask entry stays in the list but becomes HIDDEN, so it is never shown
     * as greyed out.
     */
    override val chatModesWithState: StateFlow<List<ChatModeWithState>> = chatModeService.chatModesWithState
        .mapState { list ->
            list.filter { it.mode.id in supportedChatModeIds }
                .map { if (it.isDisabled) it.copy(visibility = ChatModeVisibility.HIDDEN) else it }
        }


    override val actionLink = MutableStateFlow<ActionLink?>(null).asStateFlow()

    override val actionLinkVisibility = MutableStateFlow(ChatModeVisibility.HIDDEN).asStateFlow()

    /**
     * This always reports success, unlike the main view model, which returns the service's result.
     */
    override fun selectChatMode(chatMode: ChatMode): Boolean {
        userSelectedChatModeService.setSelectedInlineChatMode(chatMode)
        return true
    }

    override fun refreshChatModes() {
    }

    override fun stopAutoSwitch() {
        userSelectedChatModeService.setSelectedInlineChatMode(currentChatMode.value)
    }

    /**
     * Picks the given mode if it is enabled, else the enabled default id, else the first enabled
     * mode. With nothing enabled, the given mode is kept.
     */
    private fun ensureModeValid(defaultMode: ChatMode): ChatMode {
        val availableModes = chatModesWithState.value.filter { it.isEnabled }.map {
            it.mode
        }
        return if (defaultMode in availableModes) {
            defaultMode
        } else {
            // Example: on a nightly build the enabled modes are [ask] and the selected mode is not
            // enabled, so the inline agent default id is not found among enabled modes and ask is
            // returned.
            availableModes.firstOrNull { it.id == defaultChatModeId } ?: availableModes.firstOrNull() ?: defaultMode
        }
    }

    companion object {
        /**
         * The set is rebuilt on each access, so the build type checks run every time.
         */
        private val supportedChatModeIds: Set<String>
            get() = buildSet {
                add(ChatModeService.BuiltInChatModes.ask.id)
                if (CopilotPlugin.isLocalDevelopmentBuild() || CopilotPlugin.isNightlyBuild()) {
                    add(ChatModeService.BuiltInChatModes.inlineAgent.id)
                }
            }

        private val defaultChatModeId: String
            get() = if (ChatModeService.BuiltInChatModes.inlineAgent.id in supportedChatModeIds) {
                ChatModeService.BuiltInChatModes.inlineAgent.id
            } else {
                ChatModeService.BuiltInChatModes.ask.id
            }
    }
}
