/*
 * Hosts the Copilot chat inside an IDE tool window and swaps its single content between
 * informational panels, a preconditions panel and the current chat session component. Auth status
 * events create or drop the ChatSessionManager. Precondition events and the Ready auth event call
 * displayCopilotChat. Session create and load, user-message and entry-point events are filtered to
 * this window's project and then select a session or reveal the window. Every content change goes
 * through replaceContent, which queues a swap on the tool window manager; listener registrations
 * and the auth subscription end with the tool window, and the precondition subscription ends with
 * the project.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.chat.auth.PanelType
import com.github.cyvotia.chat.auth.chatInformationalPanel
import com.github.cyvotia.chat.input.EntryPointListener
import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.precondition.ChatPreconditionStatus
import com.github.cyvotia.chat.precondition.ChatPreconditions
import com.github.cyvotia.chat.precondition.ChatPreconditionsPanel
import com.github.cyvotia.chat.precondition.ChatPreconditionsService
import com.github.cyvotia.chat.precondition.isChatEnabled
import com.github.cyvotia.chat.precondition.isReachable
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.ChatSessionManager
import com.github.cyvotia.chat.session.component.ChatSessionComponent
import com.github.cyvotia.chat.session.listener.ChatSessionCreateRequestListener
import com.github.cyvotia.chat.session.listener.ChatSessionLoadRequestListener
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.window.actions.NewConversationAction
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.onDisposed
import com.github.cyvotia.platform.utils.subscribe
import com.github.cyvotia.status.CopilotAuthStatus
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
 * The logger and precondition service are constructor properties, so they are set before init
 * starts the subscriptions that use them.
 */
class CopilotChatToolWindow(
    private val toolWindow: ToolWindow,
    private val log: Logger = GitHubLogger(CopilotChatToolWindow::class.java),
    private val preconditionService: ChatPreconditionsService = ChatPreconditionsService(),
) : SimpleToolWindowPanel(true), DumbAware, ChatSessionCreateRequestListener, ChatSessionLoadRequestListener,
    UserMessageListener, EntryPointListener {
    companion object {
        const val ID: String = "GitHub Copilot Chat"
    }

    /**
     * Latest preconditions pushed by the service; UNKNOWN until the first update arrives.
     */
    private var preconditions: ChatPreconditions = ChatPreconditions.UNKNOWN
    /**
     * Status of the preconditions held before the most recent update, read by displayCopilotChat
     * together with lastAuthState.
     */
    private var lastPreconditionState: ChatPreconditionStatus = preconditions.status
    /**
     * Written only after a status has been handled, so code run inside the handler, such as
     * displayCopilotChat from onCopilotReady, still sees the previous status.
     */
    private var lastAuthState: CopilotAuthStatus = CopilotAuthStatus.NotSignedIn

    /**
     * Null until auth is Ready, and set back to null on sign-out or token failures; every use goes
     * through ?. so requests made while signed out do nothing.
     */
    private var chatSessionManager: ChatSessionManager? = null
    /**
     * Disconnected before a new manager's listener is attached, so only one focus listener is
     * connected at a time.
     */
    private var focusToolWindowSubscription: MessageBusConnection? = null

    init {
        subscribeToPreconditions()
        initCopilotStatusListener()

        // Each register call returns a disposable tied to the tool window, so all four listeners
        // are removed when the window is disposed.
        Disposer.register(toolWindow.disposable, ChatSessionCreateRequestListener.register(this))
        Disposer.register(toolWindow.disposable, ChatSessionLoadRequestListener.register(this))
        Disposer.register(toolWindow.disposable, UserMessageListener.register(this))
        Disposer.register(toolWindow.disposable, EntryPointListener.register(this))

        ActionManager.getInstance().replaceAction(
            "copilot.newChatSession",
            NewConversationAction(chatSessionManager?.getCurrentChatSessionController())
        )
    }

    override fun onUserMessage(content: String, chatSession: ChatSession, followUp: ChatFollowUp?) {
        // The manager is reached through the session's controller; a null controller or a session
        // from another project leaves the window untouched.
        val chatSessionManager = chatSession.controller?.chatSessionManager
        if (chatSessionManager?.project == toolWindow.project) {
            showToolWindow()
        }
    }

    override fun onEntryPoint(content: String, project: Project?) {
        if (project == toolWindow.project) {
            showToolWindow()
        }
    }

    /**
     * Reuses an untouched conversation, named New Conversation and holding exactly one message,
     * instead of creating another; without a manager nothing happens.
     */
    override fun onSessionCreateRequest(project: Project?) {
        if (toolWindow.project != project) {
            return
        }

        val existingEmptyConversation = chatSessionManager?.getChatSessions()?.firstOrNull { chatSession ->
            chatSession.name.value == "New Conversation" && chatSession.messages.size == 1
        }

        if (existingEmptyConversation == null) {
            chatSessionManager?.let { manager ->
                setCurrentChatSession(manager.newChatSession())
            }
        } else {
            // The cast is applied to controller and is reached only when controller is non-null.
            if (existingEmptyConversation.controller != null) {
                (existingEmptyConversation.controller as ChatSessionController).reset()
            }
            // Passing true makes loadChatSession reset the controller again after loading, on top
            // of the reset above.
            loadChatSession(existingEmptyConversation, true)
        }
    }

    override fun onSessionLoadRequest(project: Project?, chatSession: ChatSession) {
        if (toolWindow.project != project) {
            return
        }

        log.trace("Loading chat session: ${chatSession.id}")
        loadChatSession(chatSession)
    }

    /**
     * Switching the current controller, swapping the toolbar and replacing the content happen only
     * when the target differs from the current session; setChatSession runs in both cases. If the
     * manager has no controller for the session, nothing happens, not even the reset.
     */
    private fun loadChatSession(chatSession: ChatSession, reset: Boolean = false) {
        val chatSessionController = chatSessionManager?.getControllerForChatSession(chatSession)
        if (chatSessionController != null) {
            if (chatSessionManager?.getCurrentChatSessionController()?.session?.id != chatSessionController.session.id) {
                log.trace("Setting current chat session to: ${chatSession.id}")
                chatSessionManager?.setCurrentChatSessionController(chatSessionController)
                // This reads the controller that was just made current, so the toolbar swap lands
                // on the target's own component.
                chatSessionManager?.getCurrentChatSessionController()?.component?.getChatSessionComponent()
                    ?.replaceToolbarForController(chatSessionController)
                setCurrentChatSession(chatSessionController)
            }
            chatSessionController.component.setChatSession()
        }

        if (reset && chatSessionController != null) {
            chatSessionController.reset()
        }
    }

    private fun subscribeToPreconditions() {
        // The status of the old preconditions is saved before the new ones are stored, so
        // lastPreconditionState is always one update behind preconditions.
        val subscription = preconditionService.subscribeToPreconditions { newPreconditions ->
            lastPreconditionState = status(preconditions)
            preconditions = newPreconditions

            displayCopilotChat()
        }

        // This subscription ends with the project, while the listeners in init end with the tool
        // window.
        onProjectDisposed {
            subscription.unsubscribe()
        }
    }

    private fun initCopilotStatusListener() {
        // Each branch swaps the content to match the auth state. NotAuthorized and Unknown keep
        // the current manager, while sign-out and token failures drop it.
        val subscription = subscribeToCopilotAuthStatus { status ->
            when (status) {
                is CopilotAuthStatus.Ready -> {
                    onCopilotReady(status.user)
                }

                is CopilotAuthStatus.NotAuthorized -> {
                    replaceContent(chatInformationalPanel(PanelType.UnauthorizedPanel))
                }

                is CopilotAuthStatus.NotSignedIn, CopilotAuthStatus.TokenInvalid, CopilotAuthStatus.FailedToGetToken -> {
                    chatSessionManager = null
                    replaceContent(chatInformationalPanel(PanelType.SignInPanel))
                }

                is CopilotAuthStatus.Unknown -> {
                    replaceContent(chatInformationalPanel(PanelType.LoadingPanel))
                }

                else -> {}
            }
            lastAuthState = status
        }
        // Unsubscribes when the tool window is disposed.
        Disposer.register(toolWindow.disposable) { subscription.unsubscribe() }
    }

    private fun onCopilotReady(user: GitHubUser) {
        val project = getProject()

        // A fresh manager is built on every Ready event. It is stored in the field only after its
        // current session is shown and the focus listener is attached.
        val chatSessionManager = ChatSessionManager(project, user)
        setCurrentChatSession(chatSessionManager.getCurrentChatSessionController())

        focusToolWindowSubscription?.disconnect()
        focusToolWindowSubscription =
            project.subscribe(ToolWindowManagerListener.TOPIC, FocusToolWindowManagerListener(chatSessionManager))

        this.chatSessionManager = chatSessionManager
        displayCopilotChat()
    }

    private fun getProject(): Project {
        return when {
            // If the window's project is disposed or is the default project, this falls back to
            // the current project and then to the platform utils lookup.
            !toolWindow.project.isDisposed && !toolWindow.project.isDefault -> toolWindow.project
            else -> ApplicationUtil.findCurrentProject() ?: com.github.cyvotia.platform.utils.getProject()
        }
    }

    private fun showToolWindow() {
        // Shows the window only when it is hidden and both the window and its project are still
        // alive.
        if (!toolWindow.isDisposed && !toolWindow.project.isDisposed && !toolWindow.isVisible) {
            toolWindow.show()
        }
    }

    private fun displayCopilotChat() {
        // Any status other than OK, UNKNOWN included, shows the preconditions panel and stops
        // here.
        if (!status(preconditions).isOk()) {
            replaceContent(ChatPreconditionsPanel(preconditions, preconditionService))
            return
        }

        // Returns without touching the content when auth is Ready and the status before the last
        // precondition update was OK.
        if (lastAuthState is CopilotAuthStatus.Ready && lastPreconditionState.isOk()) return

        log.debug("Display copilot content")

        val existingContents = toolWindow.contentManager.contents
        // Only the first content is checked. If it is already a ChatSessionComponent it is kept;
        // otherwise the current session's component is shown, but only when a manager exists.
        if (existingContents.isNotEmpty() && existingContents.first().component is ChatSessionComponent) {
            log.debug("Content is already shown, do nothing")
        } else {
            log.debug("Content is not already shown, creating new content")
            chatSessionManager?.let { manager ->
                replaceContent(manager.getCurrentChatSessionController().component)
            }
        }
    }

    /**
     * OK needs chat enabled and reachable. Otherwise an unknown status in either part gives
     * UNKNOWN, and anything else gives FAILED. For example, chat enabled with reachability unknown
     * gives UNKNOWN.
     */
    private fun status(chatPreconditions: ChatPreconditions): ChatPreconditionStatus {
        return when {
            chatPreconditions.isChatEnabled() && chatPreconditions.isReachable() -> ChatPreconditionStatus.OK

            chatPreconditions.chatEnabled.status.isUnknown() || chatPreconditions.reachability.status.isUnknown() -> ChatPreconditionStatus.UNKNOWN

            else -> ChatPreconditionStatus.FAILED
        }
    }

    private fun setCurrentChatSession(chatSessionController: ChatSessionController) {
        replaceContent(chatSessionController.component)
        // Marks the session as active in persistence each time it is shown.
        chatSessionController.persistenceService.updateActiveAt(chatSessionController.session.id)
    }

    /**
     * The Content is created at once, but the swap runs later. Each queued swap removes all
     * contents and adds its own, so after the queue drains only the content from the last swap to
     * run remains.
     */
    private fun replaceContent(component: JComponent) {
        try {
            val contentFactory = ContentFactory.getInstance()
            val copilotChatContent = contentFactory.createContent(component, "", false)

            when {
                toolWindow.isDisposed -> {
                    log.debug("can not replace content, tool window has been disposed")
                }

                toolWindow.project.isDisposed -> {
                    log.debug("can not replace content, project has been disposed")
                }

                else -> {
                    // Swap the tool window content later through the tool window manager
                    ToolWindowManager.getInstance(toolWindow.project).invokeLater {
                        // The true argument asks the content manager to dispose the removed
                        // contents.
                        toolWindow.contentManager.removeAllContents(true)
                        toolWindow.contentManager.addContent(copilotChatContent)
                    }
                }
            }
        } catch (e: NullPointerException) {
            // A NullPointerException while creating or scheduling the swap is logged, and the
            // content stays as it was.
            log.warn("Failed to replace content in Copilot Chat tool window", e)
        }
    }

    /**
     * Runs block when this window's project is disposed, via the platform onDisposed helper.
     */
    private fun onProjectDisposed(block: () -> Unit) {
        onDisposed(toolWindow.project) { block() }
    }
}
