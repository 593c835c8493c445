/*
 * Keeps the Copilot Chat tool window's single content in step with sign-in status, the chat
 * feature flag and session requests, showing either an informational panel or a chat session's
 * component. The constructor reads the flags, subscribes to auth status and registers the
 * listeners, tying each one to the tool window's disposable so it ends with the window. A Ready
 * status builds a ChatSessionManager, and the sign-in statuses drop it, which turns session create
 * and load requests into no-ops. The fields lastState, chatEnabled and chatSessionManager decide
 * which view is shown, and every swap goes through replaceContent.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.chat.auth.PanelType
import com.github.cyvotia.chat.auth.chatInformationalPanel
import com.github.cyvotia.chat.input.EntryPointListener
import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.ChatSessionManager
import com.github.cyvotia.chat.session.component.ChatSessionComponent
import com.github.cyvotia.chat.session.listener.ChatSessionCreateRequestListener
import com.github.cyvotia.chat.session.listener.ChatSessionLoadRequestListener
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.window.actions.NewConversationAction
import com.github.cyvotia.featureflags.CopilotFeatureFlags
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.FeatureFlagManager
import com.github.cyvotia.platform.utils.application
import com.github.cyvotia.platform.utils.subscribe
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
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
 * The message, entry-point, create and load handlers compare the incoming project with the tool
 * window's project and ignore events for other projects.
 */
class CopilotChatToolWindow(
    private val toolWindow: ToolWindow,
    private val log: Logger = GitHubLogger(CopilotChatToolWindow::class.java)
) : SimpleToolWindowPanel(true), DumbAware,
    ChatSessionCreateRequestListener,
    ChatSessionLoadRequestListener,
    UserMessageListener,
    EntryPointListener,
    CopilotFeatureFlagsListener {
    companion object {
        /**
         * FocusToolWindowManagerListener compares the active tool window ID with this value to
         * decide when to focus the chat input.
         */
        const val ID = "GitHub Copilot Chat"
    }

    // Default to NotSignedIn
    private var lastState: CopilotAuthStatus = CopilotAuthStatus.NotSignedIn
    /**
     * Mirrors the chat feature flag and is false while no flags are available.
     */
    private var chatEnabled: Boolean = false
    /**
     * Null until a Ready status arrives and again after a sign-in status; every session handler
     * skips its work while it is null.
     */
    private var chatSessionManager: ChatSessionManager? = null
    /**
     * Kept so that a later Ready status can disconnect the old focus listener before it subscribes
     * one for the new manager.
     */
    private var focusToolWindowSubscription: MessageBusConnection? = null

    init {
        val featureFlags = FeatureFlagManager.getFeatureFlags()
        // Missing flags count as disabled until onFeatureFlags reports otherwise.
        chatEnabled = featureFlags?.isChatEnabled ?: false
        initCopilotStatusListener()
        // Disposer.register ties each returned registration to the tool window, so the listeners
        // are removed when the window is disposed.
        Disposer.register(toolWindow.disposable, ChatSessionCreateRequestListener.register(this))
        Disposer.register(toolWindow.disposable, ChatSessionLoadRequestListener.register(this))
        Disposer.register(toolWindow.disposable, UserMessageListener.register(this))
        Disposer.register(toolWindow.disposable, EntryPointListener.register(this))
        Disposer.register(toolWindow.disposable, application().subscribe(CopilotFeatureFlagsListener.TOPIC, this))
        // Each constructed window installs a fresh NewConversationAction under this action ID,
        // replacing whatever was registered there.
        ActionManager.getInstance()
            .replaceAction("copilot.newChatSession", NewConversationAction())
    }

    override fun onUserMessage(content: String, chatSession: ChatSession, followUp: ChatFollowUp?) {
        // we're sending a user message, let's make sure the tool window is visible
        val project = chatSession.controller?.chatSessionManager?.project
        // A missing controller or manager gives a null project, which never equals the tool
        // window's project, so the window stays as it is.
        if (project == toolWindow.project) {
            showToolWindow()
        }
    }

    override fun onEntryPoint(content: String, project: Project?) {
        // an entry point was used for this project, make sure the tool window is visible
        if (project == toolWindow.project) {
            showToolWindow()
        }
    }

    override fun onFeatureFlags(featureFlags: CopilotFeatureFlags) {
        // Only a change of the flag triggers work, so repeated notifications with the same value
        // leave the content alone.
        if (this.chatEnabled != featureFlags.isChatEnabled) {
            this.chatEnabled = featureFlags.isChatEnabled
            log.info("Chat enabled: ${this.chatEnabled}")
            // Example: if the flag turns on while signed in, the current session's component
            // replaces whatever was shown. Turning it off, or turning it on before sign-in, goes
            // through showCopilotChat instead.
            if (this.chatEnabled && lastState is CopilotAuthStatus.Ready) {
                this.chatSessionManager?.let { setCurrentChatSession(it.currentChatSessionController) }
            } else {
                showCopilotChat()
            }
        }
    }

    override fun onSessionCreateRequest(project: Project?) {
        // we received a request to create a new session
        if (this.toolWindow.project != project) {
            return
        }
        // create a new session
        this.chatSessionManager?.let { chatSessionManager ->
            val newSession = chatSessionManager.newChatSession()
            setCurrentChatSession(newSession)
        }
    }

    override fun onSessionLoadRequest(project: Project?, chatSession: ChatSession) {
        // we received a request to load a session
        if (this.toolWindow.project != project) {
            return
        }

        log.trace("Loading chat session: ${chatSession.id}")

        // try to get the controller for the session
        val controller = this.chatSessionManager?.getControllerForChatSession(chatSession)
        // Sessions for which the manager has no controller are ignored.
        if (controller == null) {
            return
        }
        // if the session is already active, only show its UI
        if (this.chatSessionManager?.currentChatSessionController?.session?.id == controller.session.id) {
            controller.component.setChatSession()
            return
        }

        // set the controller as the current session if it's not already
        log.trace("Setting current chat session to: ${chatSession.id}")
        this.chatSessionManager?.let {
            // Set first because the toolbar update on the next line reads the controller back
            // through currentChatSessionController.
            it.currentChatSessionController = controller
            it.currentChatSessionController?.component?.chatSessionComponent?.updateToolbarForController(
                controller
            )
            setCurrentChatSession(controller)
        }

        // show the UI for the session
        controller.component.setChatSession()
    }

    private fun initCopilotStatusListener() {
        // Each handled status replaces the whole content, and Ready delegates to onCopilotReady.
        // Statuses not listed leave the content unchanged but are still stored in lastState.
        val subscription = subscribeToCopilotAuthStatus({ status ->
            when (status) {
                is CopilotAuthStatus.Ready -> {
                    // when signed in, load the copilot chat window
                    onCopilotReady(status.user)
                }

                is CopilotAuthStatus.NotAuthorized -> {
                    // when not authorized, show the unauthorized panel
                    replaceContent(chatInformationalPanel(PanelType.unauthorizedPanel))
                }

                is CopilotAuthStatus.NotSignedIn, CopilotAuthStatus.TokenInvalid, CopilotAuthStatus.FailedToGetToken -> {
                    // when not signed in, show the sign in panel
                    chatSessionManager = null
                    // Clearing the manager just above makes later create and load requests no-ops
                    // until the next Ready status.
                    replaceContent(chatInformationalPanel(PanelType.signInPanel))
                }

                is CopilotAuthStatus.Unknown -> {
                    // when loading, show the loading panel
                    replaceContent(chatInformationalPanel(PanelType.loadingPanel))
                }

                else -> {}
            }
            // Recorded after the handling above, so anything called from the when block sees the
            // previous status.
            lastState = status
        })
        // Unsubscribes from auth status when the tool window is disposed.
        Disposer.register(toolWindow.disposable) { subscription.unsubscribe() }
    }

    private fun onCopilotReady(user: GitHubUser) {
        val project = getProject()
        // A fresh manager is built on every Ready status and replaces any earlier one.
        val chatSessionManager = ChatSessionManager(project, user)
        // The content is swapped to the manager's current session before showCopilotChat runs; if
        // chat is disabled, showCopilotChat then replaces it with the informational panel.
        setCurrentChatSession(chatSessionManager.currentChatSessionController)
        // focus the chat input whenever the chat tool window becomes active
        focusToolWindowSubscription?.disconnect()
        // The focus listener is bound to this manager instance, so the previous connection is
        // disconnected first and the old manager's input is no longer focused.
        this.focusToolWindowSubscription = project.subscribe(
            ToolWindowManagerListener.TOPIC,
            FocusToolWindowManagerListener(chatSessionManager)
        )
        this.chatSessionManager = chatSessionManager
        // if chat is not enabled, show an informational panel, otherwise show the chat
        showCopilotChat()
    }

    private fun getProject(): Project {
        // Uses the tool window's project unless that project is disposed or is the default
        // project. In that case it takes ApplicationUtil's current project, and the platform utils
        // getProject() if that is null.
        return if (
            toolWindow.project.isDisposed
            || toolWindow.project.isDefault
        ) {
            // fall back to the current project when the tool window's project is unusable
            ApplicationUtil.findCurrentProject() ?: com.github.cyvotia.platform.utils.getProject()
        } else {
            toolWindow.project
        }
    }

    private fun showToolWindow() {
        // Does nothing when the window or its project is disposed, or when the window is already
        // visible.
        if (!toolWindow.isDisposed && !toolWindow.project.isDisposed && !toolWindow.isVisible) {
            toolWindow.show()
        }
    }

    private fun showCopilotChat() {
        // With chat disabled, the panel from cfbInformationalPanel is shown whatever the sign-in
        // state.
        if (this.chatEnabled) {
            displayCopilotChat()
        } else {
            replaceContent(cfbInformationalPanel())
        }
    }


    private fun displayCopilotChat() {
        // Returns at once when lastState is Ready, so it only builds content while the stored
        // status is something else, for example while the first Ready is still being handled in
        // onCopilotReady.
        if (lastState is CopilotAuthStatus.Ready) {
            return
        }

        log.debug("Display copilot content")

        val contentManager = toolWindow.contentManager
        val contents = contentManager.contents
        if (contents.isNotEmpty()) {
            val firstContent = contents[0]
            if (firstContent.component is ChatSessionComponent) {
                // if we already have the chat UI, do nothing
                log.debug("Content is already shown, do nothing")
                return
            }
        }

        log.debug("Content is not already shown, creating new content")

        // Without a manager nothing is replaced, and the current panel stays.
        this.chatSessionManager?.let { chatSessionManager ->
            val component = chatSessionManager.currentChatSessionController.component
            // otherwise, create a new content with the new UI
            replaceContent(component)
        }
    }


    private fun setCurrentChatSession(chatSessionController: ChatSessionController) {
        // Swaps the content to the controller's component, then calls updateActiveAt on the
        // controller.
        replaceContent(chatSessionController.component)
        chatSessionController.updateActiveAt()
    }


    private fun replaceContent(component: JComponent) {
        try {
            // The content is created with an empty title and as not lockable.
            val contentFactory = ContentFactory.getInstance()
            val copilotChatContent = contentFactory.createContent(component, "", false)
            // removes old contents before adding a new one
            if (toolWindow.isDisposed) {
                log.debug("can not replace content, tool window has been disposed")
                return
            }
            if (toolWindow.project.isDisposed) {
                log.debug("can not replace content, project has been disposed")
                return
            }
            ToolWindowManager.getInstance(toolWindow.project).invokeLater {
                // Removing with dispose set to true disposes the old contents before the new one
                // is added, so the window holds just this content once the task has run.
                toolWindow.contentManager.removeAllContents(true)
                toolWindow.contentManager.addContent(copilotChatContent)
            }
        } catch (e: NullPointerException) {
            // TODO: find an elegant way to handle contentFactory NPEs
            log.warn("Failed to replace content in Copilot Chat tool window", e)
        }
    }
}
