/*
 * Hosts the chat tool window's single content slot and decides what fills it: a sign-in,
 * unauthorized or loading panel, a preconditions panel, or the current chat session's component.
 * Auth status and precondition subscriptions update two fields and then call updateUi, which maps
 * that pair to a content type and swaps the content only when it changed. An auth Ready status
 * rebuilds the ChatSessionManager for the signed-in user. Session create, load, user-message and
 * entry-point listeners are filtered by project, then switch the current session or reveal the
 * window.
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
import com.github.cyvotia.platform.utils.getProject
import com.github.cyvotia.platform.utils.onDisposed
import com.github.cyvotia.platform.utils.subscribe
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

/**
 * The log and preconditionService parameters have defaults, so callers can pass their own Logger
 * or ChatPreconditionsService.
 */
class CopilotChatToolWindow(
    private val toolWindow: ToolWindow,
    private val log: Logger = GitHubLogger(CopilotChatToolWindow::class.java),
    private val preconditionService: ChatPreconditionsService = ChatPreconditionsService()
) : SimpleToolWindowPanel(true), DumbAware, ChatSessionCreateRequestListener, ChatSessionLoadRequestListener,
    UserMessageListener, EntryPointListener {

    companion object {
        /**
         * Identifier of this tool window.
         */
        const val ID = "GitHub Copilot Chat"
    }

    /**
     * Latest value from the preconditions subscription; UNKNOWN until the first callback.
     */
    private var preconditions: ChatPreconditions = ChatPreconditions.UNKNOWN
    /**
     * Latest auth status; NotSignedIn until the first callback arrives.
     */
    private var authStatus: CopilotAuthStatus = CopilotAuthStatus.NotSignedIn
    /**
     * Content type last put in the window; null until updateUi first replaces content.
     */
    private var currentContentType: ContentType? = null
    /**
     * Created on each Ready auth status and null before the first one, so every use goes through
     * safe calls.
     */
    private var chatSessionManager: ChatSessionManager? = null
    /**
     * Focus listener bound to the current manager; kept so it can be disconnected when the manager
     * is rebuilt.
     */
    private var focusToolWindowSubscription: MessageBusConnection? = null

    /**
     * Subscriptions come before listener registration, so stored state can drive updateUi before
     * any session request arrives.
     */
    init {
        subscribeToPreconditions()
        subscribeToAuthStatus()

        Disposer.register(toolWindow.disposable, ChatSessionCreateRequestListener.register(this))
        Disposer.register(toolWindow.disposable, ChatSessionLoadRequestListener.register(this))
        Disposer.register(toolWindow.disposable, UserMessageListener.register(this))
        Disposer.register(toolWindow.disposable, EntryPointListener.register(this))

        // Replace the new-conversation action with one bound to the current chat session controller
        val actionManager = ActionManager.getInstance()
        // The action is built from whatever controller the manager holds when this runs.
        actionManager.replaceAction(
            "copilot.newChatSession",
            NewConversationAction(chatSessionManager?.currentChatSessionController)
        )
    }

    override fun onUserMessage(
        content: String,
        chatSession: ChatSession,
        followUp: ChatFollowUp?,
        confirmation: ConfirmationResponse?,
        ignoredSkills: List<String>?
    ) {
        // The project is taken from the session's controller and manager; if either is null it is
        // null and does not match.
        val project = chatSession.controller?.chatSessionManager?.project
        if (project == toolWindow.project) {
            showToolWindow()
        }
    }

    /**
     * Entry-point events for other projects are ignored.
     */
    override fun onEntryPoint(content: String, project: Project?) {
        if (project == toolWindow.project) {
            showToolWindow()
        }
    }

    override fun onSessionCreateRequest(project: Project?) {
        if (toolWindow.project == project) {
            // A session named "New Conversation" that holds exactly one message is reused instead
            // of creating another one.
            val existingEmptyConversation =
                chatSessionManager?.getChatSessions()?.firstOrNull { it.name.value == "New Conversation" && it.messages.size == 1 }
            if (existingEmptyConversation == null) {
                chatSessionManager?.let { setCurrentChatSession(it.newChatSession()) }
            } else {
                // The controller is cast to ChatSessionController and reset before the session is
                // loaded with reset set to true.
                if (existingEmptyConversation.controller != null) {
                    (existingEmptyConversation.controller as ChatSessionController).reset()
                }
                loadChatSession(existingEmptyConversation, true)
            }
        }
    }

    /**
     * Load requests for other projects are ignored.
     */
    override fun onSessionLoadRequest(project: Project?, chatSession: ChatSession) {
        if (toolWindow.project == project) {
            log.trace("Loading chat session: ${chatSession.id}")
            loadChatSession(chatSession)
        }
    }

    /**
     * Does nothing without a manager or without a controller for the session. The controller is
     * switched only when the session id differs from the current one, but setChatSession runs in
     * either case and the reset comes last.
     */
    private fun loadChatSession(chatSession: ChatSession, reset: Boolean = false) {
        val sessionController = chatSessionManager?.getControllerForChatSession(chatSession)
        if (sessionController != null) {
            if (chatSessionManager?.currentChatSessionController?.session?.id != sessionController.session.id) {
                log.trace("Setting current chat session to: ${chatSession.id}")
                chatSessionManager?.currentChatSessionController = sessionController
                // The toolbar is rebuilt for the new controller before updateUi runs through
                // setCurrentChatSession.
                chatSessionManager?.currentChatSessionController?.component?.chatSessionComponent?.replaceToolbarForController(
                    sessionController
                )
                setCurrentChatSession(sessionController)
            }
            sessionController.component.setChatSession()
        }
        if (reset && sessionController != null) {
            sessionController.reset()
        }
    }

    /**
     * Each precondition change is stored, then redraws the window; the subscription ends when the
     * tool window's project is disposed.
     */
    private fun subscribeToPreconditions() {
        val subscription = preconditionService.subscribeToPreconditions {
            preconditions = it
            updateUi()
        }
        onProjectDisposed { subscription.unsubscribe() }
    }

    private fun subscribeToAuthStatus() {
        val subscription = subscribeToCopilotAuthStatus { status ->
            if (status is CopilotAuthStatus.Ready) {
                onCopilotReady(status.user)
            }
            authStatus = status
            updateUi()
        }
        Disposer.register(toolWindow.disposable) { subscription.unsubscribe() }
    }

    /**
     * Disposes any previous manager, builds one for this user, shows its current session, and
     * swaps the focus listener so only one stays connected.
     */
    private fun onCopilotReady(user: GitHubUser) {
        val currentProject = project
        // Dispose the existing session manager
        chatSessionManager?.dispose()
        // Create a new session manager
        chatSessionManager = ChatSessionManager(currentProject, user).also {
            // Update the UI to use the new chat session
            setCurrentChatSession(it.currentChatSessionController)

            // Remove the old listener
            focusToolWindowSubscription?.disconnect()

            // Add the new listener
            focusToolWindowSubscription =
                currentProject.subscribe(ToolWindowManagerListener.TOPIC, FocusToolWindowManagerListener(it))
        }
    }

    /**
     * Synchronized because precondition and auth callbacks can both call it. It returns the let
     * result, which is null when nothing is replaced.
     */
    private fun updateUi(): Unit? = synchronized(this) {
        val newContentType = when {
            // The order sets priority. Example: with auth Ready and preconditions not OK,
            // PRECONDITIONS wins. With auth Unknown and preconditions not OK, the preconditions
            // panel still shows before LOADING.
            authStatus.isNotSignedIn || authStatus.isTokenInvalid || authStatus.isFailedToGetToken -> ContentType.SIGN_IN
            authStatus.isNotAuthorized -> ContentType.UNAUTHORIZED
            preconditions.status().isNotOk -> ContentType.PRECONDITIONS
            authStatus.isUnknown -> ContentType.LOADING
            authStatus.isReady && preconditions.status().isOk -> ContentType.CHAT
            else -> ContentType.LOADING
        }

        // True when the content must change: for CHAT, if the displayed component is not the
        // current controller's component; otherwise, if the type differs from the last one shown.
        val currentSessionComponent = when {
            newContentType.isChat ->
                currentContent() != chatSessionManager?.currentChatSessionController?.component
            else -> currentContentType != newContentType
        }

        val newContent = when {
            // A new preconditions panel is built on every call, with no change check.
            newContentType.isPreconditions -> ChatPreconditionsPanel(preconditions, preconditionService)

            newContentType.isChat -> {
                when {
                    // CHAT without a controller component shows the loading panel, so the window
                    // never stays empty while the manager starts.
                    chatSessionManager?.currentChatSessionController?.component == null -> chatInformationalPanel(
                        PanelType.loadingPanel
                    )

                    currentSessionComponent -> chatSessionManager?.currentChatSessionController?.component
                    else -> null
                }
            }

            // Informational panels are built only when the type changed, so repeated callbacks
            // with the same status leave the window as it is.
            currentSessionComponent -> {
                when {
                    newContentType.isLoading -> chatInformationalPanel(PanelType.loadingPanel)
                    newContentType.isSignIn -> chatInformationalPanel(PanelType.signInPanel)
                    newContentType.isUnauthorized -> chatInformationalPanel(PanelType.unauthorizedPanel)
                    else -> null
                }
            }

            else -> null
        }

        // currentContentType is recorded now, while the swap itself happens later on the tool
        // window manager's queue.
        newContent?.let {
            currentContentType = newContentType

            replaceContent(it)
        }
    }

    /**
     * Falls back to the current or a resolved project when the tool window's project is disposed
     * or default; onCopilotReady creates the manager with this project.
     */
    private val project: Project
        get() = if (toolWindow.project.isDisposed || toolWindow.project.isDefault) {
            ApplicationUtil.findCurrentProject() ?: getProject()
        } else {
            toolWindow.project
        }

    private fun showToolWindow() {
        // Returns quietly when the window or its project is disposed, and show is called only when
        // the window is hidden.
        if (toolWindow.isDisposed || toolWindow.project.isDisposed) return
        if (!toolWindow.isVisible) {
            toolWindow.show()
        }
    }

    /**
     * Reads the first content of the tool window, or null when it is empty.
     */
    private fun currentContent(): JComponent? {
        val copilotChatToolWindow =
            toolWindow.contentManager.contents.getOrNull(0) ?: return null
        return copilotChatToolWindow.component
    }

    /**
     * Marks the session active in persistence before the redraw.
     */
    private fun setCurrentChatSession(chatSessionController: ChatSessionController) {
        chatSessionController.persistenceService.updateActiveAt(chatSessionController.session.id)
        updateUi()
    }

    private fun replaceContent(component: JComponent) {
        try {
            // The content is created before the disposal checks, so it is simply dropped when they
            // return.
            val copilotChatContent = ContentFactory.getInstance().createContent(component, "", false)

            if (toolWindow.isDisposed) {
                log.debug("can not replace content, tool window has been disposed")
                return
            }

            if (toolWindow.project.isDisposed) {
                log.debug("can not replace content, project has been disposed")
                return
            }

            // Deferred through the tool window manager; all existing contents are removed before
            // the one new content is added, so the window holds a single content.
            ToolWindowManager.getInstance(toolWindow.project).invokeLater {
                with(toolWindow.contentManager) {
                    removeAllContents(true)
                    addContent(copilotChatContent)
                }
            }
        } catch (e: NullPointerException) {
            log.warn("Failed to replace content in Copilot Chat tool window", e)
        }
    }

    /**
     * Runs the block when the tool window's project is disposed.
     */
    private fun onProjectDisposed(block: () -> Unit) {
        toolWindow.project.onDisposed { block() }
    }
}
