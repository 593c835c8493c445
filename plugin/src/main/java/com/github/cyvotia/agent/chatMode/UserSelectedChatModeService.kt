package com.github.cyvotia.agent.chatMode

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.util.combineStates
import com.intellij.openapi.components.PersistentStateComponentWithModificationTracker
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Project-level service that manages user's chat mode selection per project.
 *
 * This service implements [PersistentStateComponentWithModificationTracker] to track user's chat mode selection
 * and persist it to the workspace file. It provides [selectedChatMode] and [selectedInlineChatMode] StateFlow that:
 * - Prioritizes user selection
 * - Falls back to ChatModeService.defaultMode when user hasn't selected a mode
 *
 * Note: [selectedChatMode] and [selectedInlineChatMode] are independent states.
 */
@com.intellij.openapi.components.State(name = "CopilotUserSelectedChatMode", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
@Service(Service.Level.PROJECT)
class UserSelectedChatModeService(private val project: Project) :
    PersistentStateComponentWithModificationTracker<UserSelectedChatModeService.State> {

    /**
     * Persistent state for user selected modes.
     *
     * @property chatModeId The user's selected chat mode ID for main chat.
     * @property inlineChatModeId The user's selected chat mode ID for inline chat.
     */
    data class State(
        var chatModeId: String? = null,
        var inlineChatModeId: String? = null,
    )

    private val userSelectedChatModeId = MutableStateFlow<String?>(null)
    private val userSelectedInlineChatModeId = MutableStateFlow<String?>(null)
    private var modificationCount: Long = 0

    private val chatModeService
        get() = project.service<ChatModeService>()

    /**
     * Main chat panel active chat mode StateFlow.
     * Combines user selection with ChatModeService's defaultMode and chatModes.
     */
    val selectedChatMode: StateFlow<ChatMode> by lazy {
        // Built on first access, so ChatModeService is only requested then.
        combineStates(
            userSelectedChatModeId,
            chatModeService.defaultMode,
            chatModeService.chatModes
        ) { userSelectedId, defaultMode, availableModes ->
            if (thisLogger().isDebugEnabled) {
                thisLogger().debug("selectedChatMode: userSelectedId=$userSelectedId, defaultMode=${defaultMode.id}, availableModes=${availableModes.map { it.id }}")
            }

            // A stored id that is not among the available modes, or no stored id at all, resolves
            // to defaultMode. The stored id is kept, so the selection comes back if that mode
            // becomes available again.
            availableModes.firstOrNull { it.id == userSelectedId } ?: defaultMode
        }
    }

    /**
     * Inline chat active chat mode StateFlow.
     * Combines user selection with ChatModeService's defaultMode and chatModes.
     */
    val selectedInlineChatMode: StateFlow<ChatMode> by lazy {
        combineStates(
            userSelectedInlineChatModeId,
            chatModeService.defaultMode,
            chatModeService.chatModes
        ) { userSelectedId, defaultMode, availableModes ->
            if (thisLogger().isDebugEnabled) {
                thisLogger().debug("userSelectedInlineChatMode: user selected id=$userSelectedId, default mode=${defaultMode.id}, available modes=${availableModes.map { it.id }}")
            }

            availableModes.firstOrNull { it.id == userSelectedId } ?: defaultMode
        }
    }

    /**
     * Sets the user's selected chat mode.
     *
     * @return true if the mode was successfully set, false if the change was discarded by a listener.
     */
    fun setSelectedChatMode(mode: ChatMode): Boolean {
        // This is the resolved mode, which may be the default rather than a stored choice.
        val oldMode = selectedChatMode.value

        // If mode hasn't changed, save anyway only if nothing has been saved yet
        if (mode.id == oldMode.id) {
            // Choosing the mode already shown as the default still pins it as an explicit choice,
            // so later default changes no longer move this project's selection. Once an id is
            // stored, repeating it changes nothing.
            if (userSelectedChatModeId.value == null) {
                userSelectedChatModeId.value = mode.id
                modificationCount++
            }
            return true
        }

        val event = DefaultChatModeChangeEvent(mode, oldMode)
        // syncPublisher calls every listener before returning, so a listener that discards the
        // change has already set the flag when it is checked below.
        project.messageBus.syncPublisher(ChatModeChangeListener.TOPIC).onChatModeChanged(event)
        if (event.discarded) {
            if (thisLogger().isDebugEnabled) {
                thisLogger().debug("Chat mode change discarded: ${oldMode.id} -> ${mode.id}")
            }
            return false
        }

        userSelectedChatModeId.value = mode.id
        modificationCount++
        if (thisLogger().isDebugEnabled) {
            thisLogger().debug("User selected chat mode: ${mode.id}")
        }
        return true
    }

    /**
     * Sets the user's selected chat mode for inline chat.
     */
    fun setSelectedInlineChatMode(mode: ChatMode) {
        // Inline selection publishes no change event, cannot be discarded and counts as a
        // modification even when the id is unchanged.
        userSelectedInlineChatModeId.value = mode.id
        modificationCount++
        if (thisLogger().isDebugEnabled) {
            thisLogger().debug("User selected inline chat mode: mode=${mode.id}")
        }
    }

    /**
     * The platform writes state only when this count has changed, so every change to a stored id
     * must increment it.
     */
    override fun getStateModificationCount(): Long = modificationCount

    override fun getState(): State {
        return State(
            chatModeId = userSelectedChatModeId.value,
            inlineChatModeId = userSelectedInlineChatModeId.value
        )
    }

    override fun loadState(state: State) {
        // Null fields leave the current values as they are instead of clearing them.
        state.chatModeId?.let {
            userSelectedChatModeId.value = it
        }
        state.inlineChatModeId?.let {
            userSelectedInlineChatModeId.value = it
        }
        if (thisLogger().isDebugEnabled) {
            thisLogger().debug("Loaded user selected chat modes: chat=${state.chatModeId}, inline=${state.inlineChatModeId}")
        }
    }
}
