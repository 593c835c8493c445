/*
 * Keeps one per-project chat mode, shared by every mode combo box, with the list of modes reported
 * by the language server and each mode marked enabled or disabled by settings. A replayed refresh
 * flow drives fetches; each non-empty result replaces the mode list, which is combined with
 * settings into `chatModesWithState`. The current mode is the user's pick if there is one,
 * otherwise a default that follows feature flags. User picks from combo boxes or `switchToMode` are
 * saved for the project by UserSelectedChatModeService, which announces them on the project message
 * bus, and the service's own listener turns them into the user-set mode; the saved pick comes back
 * on the next start. Coroutine collectors push list and selection changes to the registered combo boxes on the
 * EDT.
 */
package com.github.cyvotia.agent.chatMode

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.chatMode.component.ChatModeComboBox
import com.github.cyvotia.agent.chatMode.component.ChatModeItem
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationModesCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.WorkspaceFolder
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.listChatModes
import com.github.cyvotia.lang.agent.lsp.AgentWorkspaceFolders
import com.github.cyvotia.settings.customization.CustomizationConfigurable
import com.github.cyvotia.util.combineStates
import com.github.cyvotia.util.mapState
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.ActionLink
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.containers.WeakList
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import org.jetbrains.concurrency.await

@Service(Service.Level.PROJECT)
class ChatModeService(
    private val project: Project,
    private val coroutineScope: CoroutineScope
) : Disposable.Default {

    /**
     * Internal state tracking whether the user has explicitly set a mode.
     */
    private val state = AtomicReference(ChatModeState.UNSET)

    /**
     * Service for managing chat mode settings and enablement.
     */
    private val settingsService = project.service<ChatModeSettingsService>()

    /**
     * Available chat modes fetched from CLS.
     */
    private val _chatModesFromCLS = MutableStateFlow(listOf(BuiltInChatModes.ask, BuiltInChatModes.edit, BuiltInChatModes.agent))

    /**
     * Chat modes with their UI state based on enablement.
     */
    val chatModesWithState: StateFlow<List<ChatModeWithState>> = combineStates(
        settingsService.settings,
        _chatModesFromCLS
    ) { settings, clsChatModes ->
        clsChatModes.map { chatMode ->
            computeState(chatMode, settings)
        }
    }

    /**
     * Filtered list of enabled chat modes for dropdown population.
     */
    val chatModes: StateFlow<List<ChatMode>> = chatModesWithState.mapState {
        // Disabled modes are dropped here, while `chatModesWithState` keeps them so the combo
        // boxes can still show them with a reason.
        it.filter { stateWithMode -> stateWithMode.isEnabled }.map { mode -> mode.mode }
    }

    /**
     * The default mode based on feature flags, falling back to Ask mode.
     */
    private val _defaultMode = MutableStateFlow(computeDefaultMode())

    val defaultMode: StateFlow<ChatMode> get() = _defaultMode

    /**
     * The mode explicitly set by the user, or null if not set.
     */
    private var _userSetMode = MutableStateFlow<ChatMode?>(null)

    /**
     * The current active mode - either user-set or default.
     */
    val currentMode: StateFlow<ChatMode> = combineStates(_userSetMode, _defaultMode) { userSet, default ->
        userSet ?: default
    }

    /**
     * Registered ChatModeComboBox components for synchronization.
     */
    private val comboBoxes = WeakList<ChatModeComboBox>()

    /**
     * Non-null only while the feature-flag subscription is live; it is a child of this service, so
     * disposing the service also ends the subscription.
     */
    private var defaultModeMonitor: CheckedDisposable? = null

    /**
     * ActionLink to configure custom agents, shared by all combo boxes.
     */
    private val configureAction: ActionLink =
        ActionLink(CopilotBundle.get("copilot.customAgent.create.title")) {
            // The settings dialog opens only when the link fires on the EDT; on any other thread
            // the click does nothing.
            if (com.intellij.util.ui.EDT.isCurrentThreadEdt()) {
                ShowSettingsUtil.getInstance().showSettingsDialog(project, CustomizationConfigurable::class.java)
            }
        }

    /**
     * Flow to trigger chat mode refresh requests.
     */
    private val chatModeRefreshRequests = MutableSharedFlow<Unit>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Requests a refresh of the chat modes from CLS.
     */
    fun refreshChatModes() {
        // With replay 1 and DROP_OLDEST, `tryEmit` never suspends or fails, and several quick
        // requests merge into one pending request.
        chatModeRefreshRequests.tryEmit(Unit)
    }

    /**
     * Returns once the mode list differs from the snapshot taken before the request, or when the
     * timeout ends. If the server returns an equal list or an empty one, the value never changes
     * and the call waits the full timeout.
     */
    suspend fun refreshChatModesAndWait(timeout: Duration) {
        val chatModesBefore = _chatModesFromCLS.value
        refreshChatModes()

        withTimeoutOrNull(timeout) {
            _chatModesFromCLS
                .dropWhile { chatModesBefore == it }
                .first()
        }
    }

    /**
     * The first refresh is emitted before its collector starts; replay 1 keeps that request so the
     * collector still receives it.
     */
    init {
        // Subscribe to chat mode changes from other components
        project.messageBus.connect(coroutineScope)
            .subscribe(ChatModeChangeListener.TOPIC, object : ChatModeChangeListener {
                // Every mode change goes through here, including those fired by this service's
                // combo boxes and `switchToMode`, so this is the single place that records the
                // user-set mode.
                override fun onChatModeChanged(event: ChatModeChangeEvent) {
                    state.set(ChatModeState.SET)
                    _userSetMode.value = event.newMode
                }
            })

        // Monitor feature flag changes to update default mode automatically
        startMonitoringDefaultMode()

        // Trigger initial chat modes fetch
        chatModeRefreshRequests.tryEmit(Unit)

        // Fetch chat modes from CLS on each refresh request
        coroutineScope.launch {
            // `collectLatest` cancels a fetch that is still running when a newer refresh request
            // arrives, so only the latest answer is stored.
            chatModeRefreshRequests.collectLatest {
                val fetchedChatModes = fetchChatModes()
                // Keep the existing modes if CLS returned none
                if (fetchedChatModes.isEmpty()) {
                    thisLogger().warn("No chat modes retrieved from CLS, keeping the existing ones")
                    // An empty answer leaves the earlier list in place, so the built-in modes stay
                    // available until the first non-empty fetch.
                    return@collectLatest
                }
                _chatModesFromCLS.value = fetchedChatModes
            }
        }

        // Combined flow collector for chat modes and state synchronization
        coroutineScope.launch {
            // When the user has picked a mode, it is matched again by id against the new enabled
            // list, so the stored object becomes the fresh one. For example, if a custom agent the
            // user picked vanishes or becomes disabled, `_userSetMode` turns null, the state goes
            // back to UNSET, and `currentMode` falls back to the flag-driven default.
            chatModesWithState.collect { chatModesWithState ->
                val chatModes = chatModesWithState.filter { it.isEnabled }

                // The project's saved choice comes back as soon as that mode is offered.
                if (state.get() == ChatModeState.UNSET) {
                    val saved = project.service<UserSelectedChatModeService>().getState().chatModeId
                    chatModes.find { it.mode.id == saved }?.let { state.set(ChatModeState.SET); _userSetMode.value = it.mode }
                }

                // Update state and user-set mode if state is SET
                if (state.get() == ChatModeState.SET) {
                    // Preserve user's selection
                    val currentModeInChatModes = chatModes.find { it.mode.id == currentMode.value.id }?.mode
                    _userSetMode.value = currentModeInChatModes
                    if (currentModeInChatModes == null) {
                        state.set(ChatModeState.UNSET)
                        startMonitoringDefaultMode()
                    }
                }

                // Without a user pick, the default follows the new list of enabled modes.
                if (state.get() == ChatModeState.UNSET) {
                    _defaultMode.value = computeDefaultMode()
                }

                // Update combo boxes with new chat modes and state
                withContext(Dispatchers.EDT) {
                    // Combo boxes get the full list, disabled entries included, and the shared
                    // configure link.
                    comboBoxes.forEach { comboBox ->
                        comboBox.updateChatModes(chatModesWithState, configureAction)
                    }
                }
            }
        }

        // Keep combo box selections in sync with the current mode
        coroutineScope.launch {
            // Each change of the current mode is pushed to every registered combo box on the EDT,
            // because Swing components must be changed there.
            currentMode.collect {
                withContext(Dispatchers.EDT) {
                    refreshComboBoxesSelectedMode()
                }
            }
        }
    }

    /**
     * Safe to call more than once: a live monitor is kept, so the flag listener is never added
     * twice.
     */
    @Synchronized
    private fun startMonitoringDefaultMode() {
        if (defaultModeMonitor != null) {
            return // Already monitoring
        }

        defaultModeMonitor = Disposer.newCheckedDisposable(this).also {
            // Subscribe to feature flag changes
            application.messageBus.connect(it).subscribe(
                CopilotFeatureFlagsListener.TOPIC,
                CopilotFeatureFlagsListener {
                    // A feature-flag change only moves `_defaultMode`; `currentMode` shows it only
                    // while no user-set mode exists.
                    _defaultMode.value = computeDefaultMode()
                }
            )
        }

        // Initial computation
        _defaultMode.value = computeDefaultMode()
    }

    /**
     * The field is cleared before disposal so that a later `startMonitoringDefaultMode` can
     * subscribe again.
     */
    @Synchronized
    private fun stopMonitoringDefaultMode() {
        defaultModeMonitor?.let {
            defaultModeMonitor = null
            if (!it.isDisposed) {
                Disposer.dispose(it)
            }
        }
    }

    /**
     * Sends one workspace folder per project folder that has a URI, each labelled with the project
     * name, and suspends until the server's promise completes.
     */
    private suspend fun fetchChatModes(): List<ChatMode> {
        return CopilotAgentProcessService.getInstance().listChatModes(
            ConversationModesCommand(
                AgentWorkspaceFolders.asWorkspaceFolders(*arrayOf(project)).mapNotNull { wsFolder ->
                    wsFolder.uri?.uri?.let { uri ->
                        WorkspaceFolder(uri, project.name)
                    }
                }
            )
        ).await().toList()
    }

    /**
     * Called from the `_defaultMode` initializer, so `chatModesWithState` must be declared above
     * it. Example: with agent-as-default on but agent mode disabled by policy, the lookup falls to
     * Ask; if Ask is missing too, the first enabled mode wins. At least one mode must be enabled,
     * because `first()` throws on an empty list.
     */
    private fun computeDefaultMode(): ChatMode {
        val defaultModeId = if (FeatureFlagManager.isAgentAsDefault()) {
            BuiltInChatModes.agent.id
        } else {
            BuiltInChatModes.ask.id
        }

        // Find the mode with the default ID from enabled modes, then Ask, or fall back to the first enabled mode
        val enabledModes = chatModesWithState.value.filter { it.isEnabled }.map { it.mode }
        return enabledModes.firstOrNull { it.id == defaultModeId }
            ?: enabledModes.firstOrNull { it.id == BuiltInChatModes.ask.id }
            ?: enabledModes.first()
    }

    /**
     * Determines if an agent mode is enabled based on org and user policies.
     * Non-agent modes are always considered enabled.
     */
    private fun computeState(mode: ChatMode, settings: ChatModeSettings): ChatModeWithState = when {
        // Non-agent modes are always enabled
        !mode.isAgentKind() -> ChatModeWithState(mode, ChatModeVisibility.ENABLED)
        // For agent modes, check organization policies
        else -> {
            // Custom agents and the plain agent mode follow separate policy settings, so turning
            // off one kind leaves the other unchanged.
            val enablement = if (mode.isCustomAgent()) {
                // For custom agents, check customAgentEnablement
                settings.customAgentEnablement
            } else {
                // For simple agent modes, check agentModeEnablement
                settings.agentModeEnablement
            }
            // Only a disabled result carries a reason, which goes into the state for display.
            when (enablement) {
                is ChatModeEnablement.Enabled -> ChatModeWithState(mode, ChatModeVisibility.ENABLED)
                is ChatModeEnablement.Disabled -> ChatModeWithState(
                    mode,
                    ChatModeVisibility.DISABLED,
                    enablement.reason
                )
            }
        }
    }

    /**
     * `selectedMode` is always taken from `currentMode`, so every combo box shows the same mode
     * after this runs.
     */
    @RequiresEdt
    private fun refreshComboBoxesSelectedMode() {
        comboBoxes.forEach { comboBox ->
            comboBox.setSelectedMode(currentMode.value)
        }
    }

    /**
     * Creates a new ChatModeComboBox instance connected to this service
     * and registers it for synchronization.
     */
    fun createComboBox(): ChatModeComboBox {
        // The mode list can change on another thread while the combo box is built. The loop keeps
        // applying the newest value until the combo box matches the one it read last.
        var chatModeWithState = chatModesWithState.value
        val comboBox = ChatModeComboBox(chatModeWithState, configureAction)
        while (chatModeWithState != chatModesWithState.value) {
            chatModeWithState = chatModesWithState.value
            comboBox.updateChatModes(chatModeWithState, configureAction)
        }
        // Registered only after its list is current, so later collector updates reach it.
        // `WeakList` lets a combo box that is no longer referenced drop out without being removed.
        comboBoxes.add(comboBox)
        comboBox.setSelectedMode(currentMode.value)

        // External mode change listener - for when a ChatModeComboBox selection changes
        comboBox.addItemListener(object : java.awt.event.ItemListener {
            // Each combo box keeps its own previous mode, starting from the current mode when it
            // was created, to tell real changes from re-selecting the same mode.
            private var prevSelectedMode = currentMode.value

            override fun itemStateChanged(e: java.awt.event.ItemEvent) {
                if (e.stateChange == java.awt.event.ItemEvent.SELECTED) {
                    val selectedItem = e.item
                    // Only mode entries publish a change; any other kind of item in the box is
                    // ignored here.
                    if (selectedItem is ChatModeItem.Mode) {
                        val newMode = selectedItem.mode
                        val oldMode = prevSelectedMode
                        if (newMode.id != oldMode.id) {
                            // The project's choice is saved by UserSelectedChatModeService, which
                            // fires the change event; this service's listener stores the new mode
                            // at once, and the `currentMode` collector updates the other combo boxes.
                            project.service<UserSelectedChatModeService>().setSelectedChatMode(newMode)
                            prevSelectedMode = newMode
                        }
                    }
                }
            }
        })

        // Listen for popup menu becoming visible to refresh chat modes and mark the mode as user-set
        comboBox.addPopupMenuListener(object : com.intellij.ui.PopupMenuListenerAdapter() {
            // Opening the popup counts as a user choice even if nothing is picked: the current
            // mode is locked, default tracking stops, and a fresh mode list is fetched.
            override fun popupMenuWillBecomeVisible(e: javax.swing.event.PopupMenuEvent) {
                refreshChatModes()
                state.set(ChatModeState.SET)
                stopMonitoringDefaultMode()
            }
        })

        return comboBox
    }

    /**
     * Switches to the specified chat mode and marks it as user-set.
     * This prevents automatic updates from changing the mode.
     */
    fun switchToMode(mode: ChatMode) {
        // Marks the mode as set and stops flag tracking even when the mode is unchanged. If no
        // user mode was stored, the current default then stays fixed.
        state.set(ChatModeState.SET)
        stopMonitoringDefaultMode()

        val prevSelectedMode = currentMode.value
        // Comparing by id keeps an equal mode from firing a redundant change event.
        if (mode.id != prevSelectedMode.id) {
            // Saved for the project; the change event is fired by UserSelectedChatModeService.
            project.service<UserSelectedChatModeService>().setSelectedChatMode(mode)
        }
    }

    /**
     * Used as the starting list until the first server answer arrives. They also supply the ids
     * that `computeDefaultMode` looks up.
     */
    object BuiltInChatModes {
        val ask = ChatMode(
            id = "Ask",
            kind = "Ask",
            name = "Ask",
            builtIn = true,
            description = "General purpose chat mode for questions and assistance",
        )

        val edit = ChatMode(
            id = "Edit",
            kind = "Edit",
            name = "Edit",
            builtIn = true,
            description = "Code editing mode for making changes to your files",
        )

        val agent = ChatMode(
            id = "Agent",
            kind = "Agent",
            name = "Agent",
            builtIn = true,
            description = "Advanced agent mode with access to tools and capabilities",
        )

        val inlineAgent = ChatMode(
            id = ChatMode.INLINE_AGENT,
            kind = ChatMode.INLINE_AGENT,
            name = "Inline Agent",
            builtIn = true,
            description = "Agent mode for inline chat in the editor",
        )
    }
}
