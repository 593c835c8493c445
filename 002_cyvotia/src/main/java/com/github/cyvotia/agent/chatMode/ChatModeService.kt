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
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.ui.PopupMenuListenerAdapter
import com.intellij.ui.components.ActionLink
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.containers.WeakList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.swing.event.PopupMenuEvent
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.concurrency.await

@Service(Service.Level.PROJECT)
class ChatModeService(
    private val project: Project,
    private val coroutineScope: CoroutineScope,
) {
    private val chatModesState = MutableStateFlow(listOf(
        BuiltInChatModes.Ask,
        BuiltInChatModes.Edit,
        BuiltInChatModes.Agent
    ))

    val chatModes: List<ChatMode> get() = chatModesState.value

    /**
     * Must stay below chatModesState: computeDefaultMode reads chatModes, so moving this
     * declaration above it would read an uninitialized field during construction.
     */
    private val defaultModeState = MutableStateFlow(computeDefaultMode())

    private val defaultMode: ChatMode get() = defaultModeState.value

    private val isDefaultModeChanging = AtomicBoolean(false)

    private var currentModeState = MutableStateFlow<ChatMode?>(null)

    val currentMode: ChatMode get() = currentModeState.value ?: defaultMode

    private val comboBoxes = WeakList<ChatModeComboBox>()

    private val configureAction = ActionLink(CopilotBundle.get("copilot.customAgent.create.title")) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, CustomizationConfigurable::class.java)
    }

    // Pending refresh requests; only the latest one is kept
    internal val chatModeRefreshRequests = MutableSharedFlow<Unit>(
        replay = 1,
        extraBufferCapacity = 0,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    init {
        //1. Listen for chat mode changes and update the current chat mode accordingly
        project.messageBus.connect(coroutineScope).subscribe(ChatModeChangeListener.TOPIC, object : ChatModeChangeListener {
            override fun onChatModeChanged(event: ChatModeChangeEvent) {
                if (event.discarded) {
                    // Event was discarded, do not fire the state flow
                    return
                }

                // Selection changes caused by a default mode update do not set a current mode
                if (currentModeState.value == null && isDefaultModeChanging.get()) {
                    return
                }

                currentModeState.value = event.newMode
                // If the event is discarded, revert to the previous mode
                event.onDiscarded {
                    currentModeState.value = it
                }
            }
        })

        //2. Refresh the default mode on feature flag changes and keep the chat modes and combo boxes in sync
        //Listen for feature flag changes and update the default mode accordingly
        val connection = application.messageBus.connect(coroutineScope)
        // This application-level connection ends with coroutineScope. It is also disconnected once
        // a current mode is set, because the default no longer drives selection after that.
        connection.subscribe(CopilotFeatureFlagsListener.TOPIC, CopilotFeatureFlagsListener {
            defaultModeState.value = computeDefaultMode()
        })
        //Request chat modes initially
        chatModeRefreshRequests.tryEmit(Unit)
        coroutineScope.launch {
            // collectLatest cancels an in-flight fetch when a newer request arrives, so only the
            // latest result is stored.
            chatModeRefreshRequests.collectLatest {
                val chatModes = fetchChatModes()
                if (chatModes.isEmpty()) {
                    logger<CoroutineScope>().warn("No chat modes retrieved from CLS, keeping the existing ones")
                    return@collectLatest
                }
                chatModesState.value = chatModes
            }
        }
        coroutineScope.launch {
            chatModesState.collect { chatModes ->
                if (currentModeState.value != null) {
                    // If the current mode no longer exists, fall back to the default mode
                    val freshCurrentMode = chatModes.firstOrNull { it.id == currentMode.id } ?: defaultMode
                    currentModeState.value = freshCurrentMode
                }
                withContext(Dispatchers.EDT) {
                    comboBoxes.forEach { it.updateChatModes(chatModes, configureAction) }
                }
            }
        }

        //3. Update combo boxes when the default mode or current mode changes
        val defaultModeListenJob = AtomicReference<Job?>(null)
        // The job cancels itself from inside its own collect. getAndSet(null) ensures it is
        // cancelled once, whichever collector gets there first.
        defaultModeListenJob.set(coroutineScope.launch {
            defaultModeState.collect { defaultMode ->
                if (currentModeState.value == null) {
                    withDefaultModeChanging {
                        withContext(Dispatchers.EDT) {
                            updateComboBoxesSelectedMode(defaultMode)
                        }
                    }
                } else {
                    // Disconnect the connection when a mode is set
                    defaultModeListenJob.getAndSet(null)?.cancel()
                    connection.disconnect()

                }
            }
        })
        coroutineScope.launch {
            currentModeState.collect { currentMode ->
                withContext(Dispatchers.EDT) {
                    updateComboBoxesSelectedMode(currentMode ?: defaultMode)
                }
                if (currentMode != null) {
                    // Disconnect the connection when a mode is set
                    defaultModeListenJob.getAndSet(null)?.cancel()
                    connection.disconnect()
                }
            }
        }
    }

    @Suppress("UnstableApiUsage")
    private suspend fun fetchChatModes(): List<ChatMode> {
        val agentService = CopilotAgentProcessService.getInstance()
        val workspaceFolders = AgentWorkspaceFolders.asWorkspaceFolders(
            project
        )
            .mapNotNull {
                // filter out invalid workspace folders
                val it = it.uri?.uri ?: return@mapNotNull null
                // Every folder is labelled with the project name.
                WorkspaceFolder(it, project.name)
            }
        return agentService.listChatModes(ConversationModesCommand(workspaceFolders)).await()
    }

    private fun computeDefaultMode(): ChatMode {
        val chatModeId = if (FeatureFlagManager.isAgentAsDefault()) BuiltInChatModes.Agent.id else BuiltInChatModes.Ask.id
        // The list is never empty here: it starts with the three built-in modes and the refresh
        // collector skips empty results. So first() only runs when the flagged built-in id is
        // absent.
        return chatModes.firstOrNull { it.id == chatModeId } ?: chatModes.first()
    }

    @RequiresEdt
    private fun updateComboBoxesSelectedMode(mode: ChatMode) {
        comboBoxes.forEach {
            it.setSelectedMode(mode)
        }
    }

    private suspend fun withDefaultModeChanging(action: suspend () -> Unit) {
        // If a change is already in progress, the action is skipped rather than queued.
        if (isDefaultModeChanging.compareAndSet(false, true)) {
            try {
                action()
            } finally {
                isDefaultModeChanging.set(false)
            }
        }
    }

    /**
     * Requests a refresh of the chat modes.
     */
    fun refreshChatModes() {
        chatModeRefreshRequests.tryEmit(Unit)
    }

    /**
     * Suspend until chat modes are updated or the timeout is reached.
     */
    suspend fun refreshChatModesAndWait(timeout: Duration) {
        val currentChatModes = chatModesState.value
        refreshChatModes()
        withTimeoutOrNull(timeout) {
            // This completes on the first list that differs from the snapshot. If the fetch
            // returns an equal or empty list, it waits the full timeout and returns without
            // signalling.
            chatModesState.dropWhile { it == currentChatModes }.first()
        }
    }

    fun createComboBox(): ChatModeComboBox {
        var chatModes = chatModesState.value
        val box = ChatModeComboBox(chatModes, configureAction)
        // re-sync in case the chat modes changed while the combo box was being created
        while (chatModes != chatModesState.value) {
            chatModes = chatModesState.value
            box.updateChatModes(chatModes, configureAction)
        }
        comboBoxes += box
        // Until a mode is chosen, currentMode resolves to the default mode.
        box.setSelectedMode(currentMode)
        box.addItemListener {
            if (it.stateChange == java.awt.event.ItemEvent.SELECTED) {
                val mode = it.item as? ChatModeItem.Mode ?: return@addItemListener
                val newMode = mode.mode
                val oldMode = currentMode
                // While the default mode is changing, the event is published even for an unchanged
                // id. The listener above drops it as long as no current mode is set.
                if (newMode.id != oldMode.id || isDefaultModeChanging.get()) {
                    val event = DefaultChatModeChangeEvent(newMode, oldMode)
                    project.messageBus.syncPublisher(ChatModeChangeListener.TOPIC).onChatModeChanged(event)
                }
            }
        }
        box.addPopupMenuListener(object : PopupMenuListenerAdapter() {
            override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) {
                // Refresh chat modes when the popup is about to show
                refreshChatModes()
            }
        })
        return box
    }

    /**
     * Switches the current chat mode by publishing a mode change event.
     */
    fun switchToMode(mode: ChatMode) {
        // Selecting the mode that is already current publishes nothing.
        if (mode.id != currentMode.id) {
            val event = DefaultChatModeChangeEvent(mode, currentMode)
            project.messageBus.syncPublisher(ChatModeChangeListener.TOPIC).onChatModeChanged(event)
        }
    }

    /**
     * These modes are shown until the first non-empty list arrives. computeDefaultMode looks up
     * the Agent and Ask ids.
     */
    object BuiltInChatModes {
        val Ask: ChatMode = ChatMode(
            id = "Ask",
            name = "Ask",
            kind = "Ask",
            builtin = true,
            description = "General purpose chat mode for questions and assistance"
        )

        val Edit: ChatMode = ChatMode(
            id = "Edit",
            name = "Edit",
            kind = "Edit",
            builtin = true,
            description = "Code editing mode for making changes to your files"
        )

        val Agent: ChatMode = ChatMode(
            id = "Agent",
            name = "Agent",
            kind = "Agent",
            builtin = true,
            description = "Advanced agent mode with access to tools and capabilities"
        )
    }
}
