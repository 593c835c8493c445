/*
 * Runs one inline Copilot chat turn at a time. sendMessage locks the session, adds a query and an
 * empty response to the session, shows a response component on the EDT, then asks the conversation
 * service for a reply on a background coroutine. Progress events come back over a private
 * CopilotMessageBus to the listener built in init. That listener fills the response through
 * addOrUpdateContent and redrawUI, and releases the lock through unlockSession. The active
 * response message and its component are the shared state. Both are replaced on each send and read
 * lazily by the listener.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.conversation.ConversationService
import com.github.cyvotia.agent.conversation.CopilotAgentConversationProgressEvent
import com.github.cyvotia.agent.conversation.CopilotAgentProgressHandler
import com.github.cyvotia.agent.conversation.agent.CopilotAgentConversationService
import com.github.cyvotia.agent.conversation.listener.CopilotAgentConversationProgressListener
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.CopilotAgentMessageContentsLayout
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.message.CopilotAskMessageContentsLayout
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.MessageContentsLayout
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.session.AbstractSessionController
import com.github.cyvotia.agent.session.CopilotAgentSession
import com.github.cyvotia.agent.session.CopilotAgentSessionSource
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.chat.conversation.Users
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.getApplication
import com.intellij.util.messages.MessageBusConnection

import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.JComponent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The base controller gets a fresh inline session with an empty title, and the class reaches it as
 * session.
 */
class InlineAgentChatSessionController(
    private val project: Project,
    private val coroutineScope: CoroutineScope,
    private val inlineChatInputPanel: InlineChatInputPanel
) : AbstractSessionController<CopilotAgentSession, CopilotAgentMessage, CopilotAgentConversationProgressEvent>(
    CopilotAgentSession(user = Users.copilotUser, source = CopilotAgentSessionSource.INLINE)
) {
    /**
     * Fetched once at construction, so onReply, cancelReplies and destroyConversation all go
     * through the same project service instance.
     */
    private val conversationService: ConversationService<CopilotAgentSession, CopilotAgentMessage, CopilotAgentConversationProgressEvent> =
        project.service<CopilotAgentConversationService>()

    override fun getConversationService(): ConversationService<CopilotAgentSession, CopilotAgentMessage, CopilotAgentConversationProgressEvent> {
        return conversationService
    }

    /**
     * Each controller owns its bus. sendToConversationService wraps it in the progress handler and
     * init subscribes the listener on it, so reply events for this controller reach that listener.
     */
    val messageBus = CopilotMessageBus()
    /**
     * True from sendMessage until stop or the listener's unlock callback clears it.
     */
    private val locked = AtomicBoolean(false)
    /**
     * Parented to the plugin service and closed in dispose before the base controller is disposed.
     */
    private val featureFlagConnection: MessageBusConnection = getApplication().messageBus.connect(CopilotPluginService.getInstance())
    private val component: JComponent = inlineChatInputPanel

    /**
     * The listener gets lambdas rather than values, so it reads the current response message and
     * component at event time. Those lambdas only run later, after the properties declared below
     * are initialized.
     */
    init {
        // Routes progress events of this session into the inline response component
        val listener = InlineConversationProgressListener(
            session = session,
            editor = inlineChatInputPanel.editor,
            getLastResponseMessage = { lastActiveResponseMessage },
            getLastResponseComponent = { lastActiveResponseComponent },
            addOrUpdateContent = { content, tryMerge -> addOrUpdateContent(content, tryMerge) },
            redrawUI = { redrawUI() },
            unlockSession = { unlockSession() },
            cancelReplies = { getConversationService().cancelReplies(session) }
        )
        messageBus.subscribe(CopilotAgentConversationProgressListener.TOPIC, listener, session)
    }

    override fun getComponent(): JComponent {
        return component
    }

    fun isLocked(): Boolean {
        return locked.get()
    }

    /**
     * Closes the application bus connection first, then lets the base controller release the rest.
     */
    override fun dispose() {
        featureFlagConnection.dispose()
        super.dispose()
    }

    /**
     * Blank input such as "   " returns before locking, so the buttons do not change. The response
     * message is added and made active before the request is sent, so early progress events
     * already have contents to fill. The component itself is set later on the EDT, and callers
     * read it with null checks.
     */
    fun sendMessage(content: String, model: ModelId?) {
        if (content.isBlank()) {
            return
        }
        lockSession()

        val userMessage = createUserMessage(content, model)
        session.messages += userMessage

        val responseMessage = createResponseMessage(model)
        session.messages += responseMessage
        lastActiveResponseMessage = responseMessage
        diffAccepted = false
        showResponseInUI(responseMessage)

        sendToConversationService(userMessage)
    }

    /**
     * Unlocks right away instead of waiting for the listener, so the send button comes back even
     * if no more events arrive.
     */
    fun stop() {
        getConversationService().cancelReplies(session)
        unlockSession()
    }

    /**
     * Ends the conversation but leaves the lock and buttons as they are.
     */
    fun destroyChatSession() {
        if (!preserveDiffOnDispose) getConversationService().destroyConversation(session)
    }

    /** True while the last answer carries changes to the document that were not accepted yet. */
    fun hasPendingChanges(): Boolean =
        lastActiveResponseMessage?.fullDiff?.updatedDocuments?.isNotEmpty() == true && !diffAccepted

    /** Keeps the conversation of the pending changes when the inline chat is closed. */
    fun setPreserveDiffOnDispose() {
        preserveDiffOnDispose = true
    }

    private var diffAccepted = false
    private var preserveDiffOnDispose = false

    /**
     * Stores the raw text, and null is kept as given.
     */
    fun updateInput(text: String?) {
        session.input = text
    }

    /**
     * Replaced on each send, so earlier responses stop receiving content and redraws.
     */
    var lastActiveResponseMessage: CopilotAgentMessage? = null
    /**
     * Assigned on the EDT in showResponseInUI, so it can still point to the previous component, or
     * be null, just after a send.
     */
    var lastActiveResponseComponent: CopilotAgentMessageComponent? = null

    /**
     * The same text fills both text arguments. The message is in the inline chat's current mode
     * and has no turn id.
     */
    private fun createUserMessage(content: String, model: ModelId?): CopilotAgentMessage {
        return CopilotAgentMessage(
            CopilotAgentMessageType.QUERY,
            session.user,
            content,
            rawContent = content,
            chatMode = currentChatMode(),
            model = model,
            turnId = null
        )
    }

    /**
     * Starts with no contents. Progress events add content to it through addOrUpdateContent.
     */
    private fun createResponseMessage(model: ModelId?): CopilotAgentMessage {
        return CopilotAgentMessage(
            type = CopilotAgentMessageType.RESPONSE,
            user = Users.copilotUser,
            chatMode = currentChatMode(),
            model = model
        )
    }

    /** The kind of the mode picked in the inline chat (Ask unless the user chose another). */
    private fun currentChatMode(): String = inlineChatInputPanel.inlineChatModePicker.currentChatMode.value.kind ?: "Ask"

    private fun showResponseInUI(responseMessage: CopilotAgentMessage) {
        runInEdt {
            val responseComponent = createResponseComponent(responseMessage)
            lastActiveResponseComponent = responseComponent
            inlineChatInputPanel.inlineChatComponent.setContent(responseComponent)
        }
    }

    /**
     * onReply runs off the EDT on Default. Each message gets a new progress handler that publishes
     * onto this controller's bus.
     */
    private fun sendToConversationService(userMessage: CopilotAgentMessage) {
        coroutineScope.launch(Dispatchers.Default) {
            getConversationService().onReply(
                session = session,
                message = userMessage,
                handler = CopilotAgentProgressHandler(messageBus)
            )
        }
    }

    /**
     * The actions need the component and the component needs the actions. The nullable ref breaks
     * that cycle and is filled right after construction. isDiffAccepted is captured per component,
     * so each response tracks its own diff state.
     */
    private fun createResponseComponent(responseMessage: CopilotAgentMessage): CopilotAgentMessageComponent {
        var responseComponentRef: CopilotAgentMessageComponent? = null
        var isDiffAccepted = false

        // Rebuilds the toolbar from the two actions stored as client properties. If either
        // property is missing, the toolbar is left unchanged.
        val rebuildActions: () -> Unit = {
            responseComponentRef?.let { comp ->
                val toggleAction = comp.getClientProperty("toggleDiffAction")
                val showCodeAction = comp.getClientProperty("showCodeAction")
                if (toggleAction != null && showCodeAction != null) {
                    val actions = InlineActionFactory.buildActionList(
                        responseMessage,
                        toggleAction as AnAction,
                        showCodeAction as AnAction
                    )
                    comp.replaceToolbarActions(actions)
                }
            }
        }

        val actionsHolder = InlineActionFactory.createResponseActions(
            responseMessage = responseMessage,
            componentRef = { responseComponentRef },
            isDiffAcceptedRef = { isDiffAccepted },
            rebuildActions = rebuildActions
        )

        // Built with the initial action list. rebuildActions can swap that list later.
        val responseComponent = CopilotAgentMessageComponent(
            project = project,
            message = responseMessage,
            toolbarActions = actionsHolder.actions
        )

        // These client properties are the only way rebuildActions finds the two actions again.
        responseComponent.putClientProperty("toggleDiffAction", actionsHolder.toggleDiffAction)
        responseComponent.putClientProperty("showCodeAction", actionsHolder.showCodeAction)
        responseComponentRef = responseComponent

        // The change is one way. The first diffAccepted event shows the toggle, hides show-code
        // and reveals the response controls, and nothing here sets the flag back to false.
        responseComponent.addPropertyChangeListener("diffAccepted") {
            isDiffAccepted = true
            diffAccepted = true
            actionsHolder.toggleDiffAction.templatePresentation.isVisible = true
            actionsHolder.showCodeAction.templatePresentation.isVisible = false
            actionsHolder.showResponseControls()
        }

        responseComponent.updateToolbarActions()
        return responseComponent
    }

    /**
     * The flag flips at once on the caller's thread. The stop button is shown later on the EDT.
     */
    private fun lockSession() {
        locked.set(true)
        runInEdt {
            val buttonPanel = inlineChatInputPanel.buttonPanel
            buttonPanel.showStopButton()
        }
    }

    /**
     * The send button's enabled check reads the input text each time, so an empty field keeps it
     * disabled.
     */
    private fun unlockSession() {
        locked.set(false)
        runInEdt {
            val buttonPanel = inlineChatInputPanel.buttonPanel
            buttonPanel.showSendButton { inlineChatInputPanel.inputComponent.text.isNotEmpty() }
        }
    }

    /**
     * Renders the active message's current contents and then redraws the panel. With no active
     * message, only the panel redraw runs.
     */
    private fun redrawUI() {
        runInEdt {
            lastActiveResponseMessage?.contents?.let { contents ->
                lastActiveResponseComponent?.renderContents(contents)
            }
            inlineChatInputPanel.inlineChatComponent.redraw()
        }
    }

    /**
     * Null or unknown modes fall back to the Ask layout. For example, "Agent" picks the agent
     * layout and "Plan" picks Ask. Messages created in this class take the inline chat's mode.
     */
    private fun getMessageContentsLayout(): MessageContentsLayout {
        val mode = lastActiveResponseMessage?.chatMode ?: "Ask"
        return when (mode) {
            "Agent" -> CopilotAgentMessageContentsLayout
            "Ask" -> CopilotAskMessageContentsLayout
            else -> CopilotAskMessageContentsLayout
        }
    }

    /**
     * Content is dropped when there is no active response. The merge check uses isInstance, so it
     * looks only at contents of the new content's runtime class or its subclasses. any stops at
     * the first merge that succeeds. If none succeeds, the layout adds the content to the list and
     * it is rendered. A successful merge is not rendered here.
     */
    private fun addOrUpdateContent(
        newContent: MessageContent,
        tryMerge: (MessageContent) -> Boolean
    ) {
        val contents = lastActiveResponseMessage?.contents ?: return

        var shouldUpdateUI = false

        // Only contents of the same class as the new one may absorb it
        val mergeable = contents.filterIsInstance(newContent.javaClass)
        if (!mergeable.any { tryMerge(it) }) {
            getMessageContentsLayout().add(
                to = contents,
                newContent = newContent
            )
            shouldUpdateUI = true
        }

        // Renders the same contents list on the EDT, so it shows whatever the list holds when the
        // EDT runs it.
        if (shouldUpdateUI) {
            runInEdt {
                lastActiveResponseComponent?.renderContents(contents)
            }
        }
    }

}
