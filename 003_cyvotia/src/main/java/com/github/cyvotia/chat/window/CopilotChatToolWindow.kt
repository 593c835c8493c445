/*
 * Hosts the Copilot Chat tool window and picks the panel it shows from two inputs: the Copilot
 * auth status and the chat preconditions. Each auth change refreshes the preconditions and then
 * calls updateUi. A Ready status first rebuilds the ChatSessionManager, so the chat panel has a
 * session controller to show. Session create and load requests, user messages and entry points
 * from the same project switch the active session or bring the window forward. Each content swap
 * goes through replaceContent, which defers the swap to the tool window manager's invokeLater.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.chat.auth.chatInformationalPanel
import com.github.cyvotia.chat.auth.PanelType
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.input.EntryPointListener
import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.precondition.ChatPreconditions
import com.github.cyvotia.chat.precondition.ChatPreconditionsPanel
import com.github.cyvotia.chat.precondition.ChatPreconditionsService
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.ChatSessionManager
import com.github.cyvotia.chat.session.listener.ChatSessionCreateRequestListener
import com.github.cyvotia.chat.session.listener.ChatSessionLoadRequestListener
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.window.actions.NewConversationAction
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.status.CopilotAuthStatus
import com.github.cyvotia.status.isFailedToGetToken
import com.github.cyvotia.status.isNotAuthorized
import com.github.cyvotia.status.isNotSignedIn
import com.github.cyvotia.status.isReady
import com.github.cyvotia.status.isTokenInvalid
import com.github.cyvotia.status.isUnknown
import com.github.cyvotia.status.subscribeToCopilotAuthStatus
import com.github.cyvotia.util.ApplicationUtil
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.ui.content.ContentFactory
import com.intellij.util.messages.MessageBusConnection

import javax.swing.JComponent

import com.github.cyvotia.platform.utils.onDisposed
import com.github.cyvotia.platform.utils.subscribe

/**
 * Each listener registration is passed to Disposer under toolWindow.disposable, so all four stop
 * receiving events once the tool window is disposed.
 */
class CopilotChatToolWindow(
    private val toolWindow: ToolWindow,
    private val log: Logger = GitHubLogger(CopilotChatToolWindow::class.java),
    private val preconditionService: ChatPreconditionsService = ChatPreconditionsService()
) : SimpleToolWindowPanel(true), DumbAware,
    ChatSessionCreateRequestListener,
    ChatSessionLoadRequestListener,
    UserMessageListener,
    EntryPointListener {
    /**
     * Starts as UNKNOWN and authStatus starts as NotSignedIn, so any updateUi before the first
     * callbacks arrive picks the sign-in panel.
     */
    private var preconditions: ChatPreconditions = ChatPreconditions.UNKNOWN
    private var authStatus: CopilotAuthStatus = CopilotAuthStatus.NotSignedIn
    /**
     * Stays null until the first content is actually replaced, so the first updateUi never skips a
     * panel as already shown.
     */
    private var currentContentType: ContentType? = null
    /**
     * Null until onCopilotReady runs, and replaced on every later Ready status; every use is
     * null-safe, so requests before sign-in do nothing.
     */
    private var chatSessionManager: ChatSessionManager? = null
    /**
     * Kept so the previous listener connection can be disconnected when a new manager is built,
     * leaving one focus listener per window.
     */
    private var focusToolWindowSubscription: MessageBusConnection? = null

    companion object {
        const val ID = "GitHub Copilot Chat"
    }

    init {
        subscribeToPreconditions()
        subscribeToAuthStatus()

        Disposer.register(toolWindow.disposable, ChatSessionCreateRequestListener.register(this))
        Disposer.register(toolWindow.disposable, ChatSessionLoadRequestListener.register(this))
        Disposer.register(toolWindow.disposable, UserMessageListener.register(this))
        Disposer.register(toolWindow.disposable, EntryPointListener.register(this))

        // The action is built from whatever controller exists at this point in construction; if
        // chatSessionManager is still null it receives null.
        ActionManager.getInstance().replaceAction(
            "copilot.newChatSession",
            NewConversationAction(
                chatSessionManager?.currentChatSessionController
            )
        )
    }

    override fun onUserMessage(
        content: String,
        chatSession: ChatSession,
        followUp: ChatFollowUp?,
        confirmation: ConfirmationResponse?,
        ignoredSkills: List<String>?,
        model: String?
    ) {
        // Reached through the session's controller and manager; if either is null the project is
        // null and the window is not shown.
        val project = chatSession.controller?.chatSessionManager?.project

        if (project == toolWindow.project) {
            showToolWindow()
        }
    }

    override fun onEntryPoint(content: String, project: Project?) {
        if (project == toolWindow.project) {
            showToolWindow()
        }
    }

    override fun onSessionCreateRequest(project: Project?) {
        // Requests for other projects are ignored, since each project has its own tool window
        // instance listening to the same topic.
        if (toolWindow.project == project) {
            // Reuse an existing new conversation that holds a single message
            val existingEmptyConversation = chatSessionManager?.getChatSessions()?.firstOrNull { chatSession ->
                chatSession.name.value == "New Conversation" && chatSession.messages.size == 1
            }
            // With sessions [A "New Conversation" with 1 message, B], A is found, its controller
            // is reset and A is loaded with reset = true; with no match a fresh session is created
            // and made current.
            if (existingEmptyConversation == null) {
                chatSessionManager?.let {
                    setCurrentChatSession(it.newChatSession())
                }
            } else {
                if (existingEmptyConversation.controller != null) {
                    (existingEmptyConversation.controller as ChatSessionController).reset()
                }

                loadChatSession(chatSession = existingEmptyConversation, reset = true)
            }
        }
    }

    override fun onSessionLoadRequest(project: Project?, chatSession: ChatSession) {
        if (toolWindow.project == project) {
            log.trace("Loading chat session: ${chatSession.id}")
            loadChatSession(chatSession)
        }
    }

    /**
     * Load a chat session.
     * @param chatSession The chat session to load.
     * @param reset If true, the chat session will be reset after loading.
     */
    private fun loadChatSession(chatSession: ChatSession, reset: Boolean = false) {
        // Inside apply, currentChatSessionController refers to the manager's property, not a field
        // of this class.
        chatSessionManager?.apply {
            val controller = getControllerForChatSession(chatSession)
            
            // Never replace the current chat session with a new one if the current chat session is the same as the new one.
            if (controller != null && (chatSessionManager?.currentChatSessionController?.session?.id != controller.session.id)) {
                log.trace("Setting current chat session to: ${chatSession.id}")
                // Assigned before setCurrentChatSession because that call runs updateUi, which
                // reads the manager's current controller to choose the component to show.
                currentChatSessionController = controller
                currentChatSessionController?.component?.chatSessionComponent
                    ?.replaceToolbarForController(controller)
                setCurrentChatSession(controller)
                chatSessionManager?.currentChatSessionController?.component?.chatSessionComponent
                    ?.chatInputPanel?.loadModel()
            }
            controller?.component?.setChatSession()
            if (reset) {
                controller?.reset()
            }
        }
    }

    private fun subscribeToPreconditions() {
        val subscription = preconditionService.subscribeToPreconditions { newPreconditions ->
            preconditions = newPreconditions
            updateUi()
        }

        // Tied to the project's disposal rather than the tool window's, unlike the auth
        // subscription below.
        onProjectDisposed {
            subscription.unsubscribe()
        }
    }

    private fun subscribeToAuthStatus() {
        val subscription = subscribeToCopilotAuthStatus { status ->
            preconditionService.refreshPreconditions {
                if (status is CopilotAuthStatus.Ready) {
                    onCopilotReady(status.user)
                }
                authStatus = status
                updateUi()
            }
        }
        Disposer.register(toolWindow.disposable) { subscription.unsubscribe() }
    }

    /**
     * Builds a fresh manager for the signed-in user and disposes the previous one, so a changed
     * user does not keep old sessions.
     */
    internal fun onCopilotReady(user: GitHubUser) {
        val project = getProject()

        // Dispose of the old ChatSessionManager, if it exists.
        chatSessionManager?.dispose()
        val updatedChatSessionManager = ChatSessionManager(
            project = project,
            user = user
        ).apply {
            setCurrentChatSession(currentChatSessionController)
        }

        // Disconnect the old FocusToolWindowManagerListener subscription.
        focusToolWindowSubscription?.disconnect()
        focusToolWindowSubscription =
            project.subscribe(
                ToolWindowManagerListener.TOPIC,
                FocusToolWindowManagerListener(updatedChatSessionManager)
            )
        chatSessionManager?.currentChatSessionController?.component?.chatSessionComponent
            ?.chatInputPanel?.loadModel()
        // The new manager becomes visible to updateUi and the listeners only here; the updateUi
        // that follows this call in the auth callback uses it.
        chatSessionManager = updatedChatSessionManager
    }

    /**
     * Synchronized on this because precondition and auth callbacks can both call it and both write
     * currentContentType.
     */
    internal fun updateUi() = synchronized(this) {
        // Auth failures win over preconditions: NotAuthorized with failing preconditions gives
        // UNAUTHORIZED, not PRECONDITIONS. CHAT needs Ready and an OK precondition status; any
        // other mix falls back to LOADING.
        val newContentType =
            if (authStatus.isNotSignedIn() || authStatus.isTokenInvalid() || authStatus.isFailedToGetToken()) {
                ContentType.SIGN_IN
            } else if (authStatus.isNotAuthorized()) {
                ContentType.UNAUTHORIZED
            } else if (preconditions.status().isNotOk()) {
                ContentType.PRECONDITIONS
            } else if (authStatus.isUnknown()) {
                ContentType.LOADING
            } else if (authStatus.isReady() && preconditions.status().isOk()) {
                ContentType.CHAT
            } else {
                ContentType.LOADING
            }

        // A null result means the shown content stays as it is.
        val newContent = when {
            // Checked before the same-type test, so each precondition change rebuilds the panel
            // even if PRECONDITIONS is already shown.
            newContentType.isPreconditions -> ChatPreconditionsPanel(
                preconditions,
                preconditionService
            )

            newContentType.isChat -> {
                val currentSessionComponent = chatSessionManager?.currentChatSessionController?.component

                if (currentSessionComponent == null) {
                    chatInformationalPanel(PanelType.loadingPanel)
                } else if (currentContent() != currentSessionComponent) {
                    currentSessionComponent.chatSessionComponent.chatInputPanel.loadModel()
                    currentSessionComponent
                } else {
                    null
                }
            }

            // Loading, sign-in and unauthorized panels are not rebuilt when that type is already
            // shown.
            currentContentType != null && currentContentType == newContentType -> null
            newContentType.isLoading -> {
                chatInformationalPanel(PanelType.loadingPanel)
            }

            newContentType.isSignIn -> {
                chatInformationalPanel(PanelType.signInPanel)
            }

            newContentType.isUnauthorized -> {
                chatInformationalPanel(PanelType.unauthorizedPanel)
            }

            else -> null
        }

        newContent?.let {
            // Updated only when content is replaced, so the loading panel shown for CHAT without a
            // component still records CHAT.
            currentContentType = newContentType
            replaceContent(it)
        }
    }

    private fun getProject(): Project {
        if (toolWindow.project.isDisposed || toolWindow.project.isDefault) {
            // Falls back to another open project when the window's own project is disposed or
            // default; the !! throws if neither lookup finds one.
            return (ApplicationUtil.findCurrentProject() ?: com.github.cyvotia.platform.utils.getProject())!!
        }
        return toolWindow.project
    }

    private fun showToolWindow() {
        if (toolWindow.isDisposed || toolWindow.project.isDisposed) {
            return
        }
        if (!toolWindow.isVisible) {
            toolWindow.show()
        }
    }

    /**
     * Null when the tool window has no content yet.
     */
    private fun currentContent() = toolWindow.contentManager.contents.firstOrNull()?.component

    private fun setCurrentChatSession(chatSessionController: ChatSessionController) {
        // Records the session as active by id before refreshing the UI, so the persisted activity
        // time follows each switch.
        chatSessionController.persistenceService.updateActiveAt(chatSessionController.session.id)
        updateUi()
    }

    /**
     * Replaces the content Tab of Copilot Chat
     */
    private fun replaceContent(component: JComponent) {
        try {
            val contentFactory = ContentFactory.getInstance()
            // An empty display name and isLockable = false.
            val copilotChatContent = contentFactory.createContent(component, "", false)

            when {
                toolWindow.isDisposed -> {
                    log.debug("can not replace content, tool window has been disposed")
                }

                toolWindow.project.isDisposed -> {
                    log.debug("can not replace content, project has been disposed")
                }

                else -> {
                    // The swap is deferred, so it runs after this method returns;
                    // removeAllContents(true) disposes the old content before the new one is
                    // added.
                    ToolWindowManager.getInstance(toolWindow.project).invokeLater {
                        toolWindow.contentManager.apply {
                            removeAllContents(true)
                            addContent(copilotChatContent)
                        }
                    }
                }
            }
        } catch (e: NullPointerException) {
            // A NullPointerException while building or scheduling the content is logged and the
            // old content stays.
            log.warn("Failed to replace content in Copilot Chat tool window", e)
        }
    }

    private fun onProjectDisposed(block: () -> Unit) {
        toolWindow.project.onDisposed(block)
    }
}
