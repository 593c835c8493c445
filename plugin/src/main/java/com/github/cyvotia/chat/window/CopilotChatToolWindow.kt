/*
 * Builds and swaps the content of the chat tool window for one project, choosing among a sign-in
 * panel, an unauthorized panel, a waitlist panel and the current chat session's view. The choice
 * depends on the agent's auth status and on whether the feature flags enable chat. Session,
 * message, entry-point, status, flag and focus events arrive through listeners that are all tied
 * to the tool window's disposable. Every swap goes through replaceContent, which queues the change
 * on the tool window manager. lastState holds the previous auth status, so displayCopilotChat and
 * onFeatureFlags can tell whether the chat is already showing.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.chat.auth.PanelType
import com.github.cyvotia.chat.auth.chatInformationalPanel
import com.github.cyvotia.chat.input.EntryPointListener
import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.session.ChatSessionCreatedListener
import com.github.cyvotia.chat.session.component.ChatSessionTransitionalComponent
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.ChatSessionCreateRequestListener
import com.github.cyvotia.chat.session.ChatSessionManager
import com.github.cyvotia.chat.waitlist.waitlistInformationalPanel
import com.github.cyvotia.chat.window.actions.NewChatSessionAction
import com.github.cyvotia.featureflags.CopilotFeatureFlags
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.AgentGitHubService
import com.github.cyvotia.lang.agent.commands.AuthStatusResult
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusListener
import com.github.cyvotia.user.CopilotUserService
import com.github.cyvotia.user.UserService
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory

import javax.swing.JComponent

private val log = GitHubLogger(CopilotChatToolWindow::class.java)

/**
 * Each listener callback first checks that the event's project is this tool window's project,
 * because the message buses and listener registries carry events from every open project.
 */
class CopilotChatToolWindow(
    private val toolWindow: ToolWindow,
    private val chatSessionManager: ChatSessionManager
) : SimpleToolWindowPanel(true), DumbAware, CopilotStatusListener, ChatSessionCreateRequestListener,
    UserMessageListener, EntryPointListener, CopilotFeatureFlagsListener, ChatSessionCreatedListener {

    companion object {
        /**
         * FocusToolWindowManagerListener compares this with the active tool window id to detect
         * that this window gained focus.
         */
        const val ID = "GitHub Copilot Chat"
    }

    // Stays null until updateState runs and returns to null whenever the agent reports no status;
    // only Ok and MaybeOk count as signed in.
    private var lastState: AuthStatusResult.Status? = null
    // Starts false when no feature flags are loaded yet and changes only in onFeatureFlags.
    private var chatEnabled = FeatureFlagManager.getFeatureFlags()?.hasChatFlags() ?: false
    // Construction fails if the service is missing, and the cast fails if it is not a
    // CopilotUserService.
    private val userService = (ApplicationManager.getApplication().getService(UserService::class.java)
        ?: throw RuntimeException("Cannot find service ${UserService::class.java.name} (classloader: ${UserService::class.java.classLoader}")) as CopilotUserService
    private val service = ApplicationManager.getApplication().getService(GitHubService::class.java)
        ?: throw RuntimeException("Cannot find service ${GitHubService::class.java.name} (classloader: ${GitHubService::class.java.classLoader}")

    init {
        // Each registration returns a handle that is disposed with the tool window, so the
        // listener stops receiving events once the window is gone.
        Disposer.register(toolWindow.disposable, ChatSessionCreateRequestListener.register(this))
        Disposer.register(toolWindow.disposable, ChatSessionCreatedListener.register(this))
        Disposer.register(toolWindow.disposable, UserMessageListener.register(this))
        Disposer.register(toolWindow.disposable, EntryPointListener.register(this))
        // Queues the current session's view first; the auth-based content from updateState is
        // queued after it.
        setCurrentChatSession(chatSessionManager.currentChatSessionController)

        updateState()
        ApplicationManager.getApplication().messageBus.connect(toolWindow.disposable).subscribe(CopilotStatusListener.TOPIC, this)
        ApplicationManager.getApplication().messageBus.connect(toolWindow.disposable)
            .subscribe(CopilotFeatureFlagsListener.TOPIC, this)

        // Re-registers the action under this id each time a window is built, replacing any earlier
        // instance.
        ActionManager.getInstance()
            .replaceAction("copilot.newChatSession", NewChatSessionAction())

        // Update IDE Tool Window cursor to main text area
        val toolWindowManagerListener = FocusToolWindowManagerListener(chatSessionManager)
        toolWindow.project.messageBus.connect(toolWindow.disposable)
            .subscribe(ToolWindowManagerListener.TOPIC, toolWindowManagerListener)
    }

    override fun onUserMessage(content: String, chatSession: ChatSession, followUp: ChatFollowUp?) {
        // Brings the window forward for messages sent in this project, so the reply is visible.
        if (chatSession.controller.chatSessionManager.project == toolWindow.project) {
            if (!toolWindow.isVisible) {
                toolWindow.show()
            }
        }
    }

    // A null project never equals the tool window's project, so entry points without a project do
    // not open the window.
    override fun onEntryPoint(content: String, project: Project?) {
        if (project == toolWindow.project) {
            if (!toolWindow.isVisible) {
                toolWindow.show()
            }
        }
    }

    override fun onFeatureFlags(featureFlags: CopilotFeatureFlags) {
        val hasChatFlags = featureFlags.hasChatFlags()
        // Acts only on a real change, so repeated identical flags do not rebuild the content.
        if (chatEnabled != hasChatFlags) {
            chatEnabled = hasChatFlags
            log.info("Chat enabled: $chatEnabled")
            // displayCopilotChat skips an already signed-in window, so the chat is shown directly.
            if (chatEnabled && (lastState == AuthStatusResult.Status.Ok || lastState == AuthStatusResult.Status.MaybeOk)) {
                replaceContent(chatSessionManager.currentChatSessionController.component.transitionalComponent)
            } else {
                showCopilotChat()
            }
        }
    }

    // The status and message arguments are not used; the current agent status is read again
    // instead.
    override fun onCopilotStatus(status: CopilotStatus, customMessage: String?) {
        updateState()
    }

    // A new session becomes the current one and replaces what the window shows, including any
    // informational panel.
    override fun onSessionCreateRequest(project: Project?) {
        if (toolWindow.project == project) {
            // Add a new chat session
            val chatSessionController = chatSessionManager.newChatSession()
            setCurrentChatSession(chatSessionController)
        }
    }

    /** A stored conversation opened from the history becomes the window's content. */
    override fun onSessionCreated(chatSessionController: ChatSessionController) {
        if (chatSessionController.chatSessionManager.project == toolWindow.project) {
            setCurrentChatSession(chatSessionController)
        }
    }

    // Reads the agent's auth status and maps it to content: no status, NotSignedIn, TokenInvalid
    // and FailedToGetToken give the sign-in panel, NotAuthorized gives the unauthorized panel, and
    // Ok or MaybeOk go through showCopilotChat.
    private fun updateState() {
        // Assumes the GitHubService implementation is an AgentGitHubService; any other type makes
        // this cast throw.
        val agent = service as AgentGitHubService
        log.debug("Update state called, state: ${agent.status}")

        val state = agent.status?.let { status ->
            when (status.status) {
                AuthStatusResult.Status.NotSignedIn ->
                    replaceContent(chatInformationalPanel(PanelType.signInPanel))
                AuthStatusResult.Status.TokenInvalid ->
                    replaceContent(chatInformationalPanel(PanelType.signInPanel))
                AuthStatusResult.Status.FailedToGetToken ->
                    replaceContent(chatInformationalPanel(PanelType.signInPanel))
                // Logged in, not approved
                AuthStatusResult.Status.NotAuthorized ->
                    replaceContent(chatInformationalPanel(PanelType.unauthorizedPanel))
                AuthStatusResult.Status.Ok ->
                    showCopilotChat()
                AuthStatusResult.Status.MaybeOk ->
                    showCopilotChat()
                else -> {}
            }
            // Returned for every branch, including the unmatched ones that leave the content as it
            // is, so lastState still records that status.
            status.status
        } ?: run {
            // No status means the agent reports nothing yet, which is treated like being signed
            // out.
            replaceContent(chatInformationalPanel(PanelType.signInPanel))
            null
        }

        // Assigned only after the when, so displayCopilotChat sees the previous status: going from
        // NotSignedIn to Ok shows the chat, while a second Ok event returns early.
        lastState = state
    }

    // With chat flags off, a signed-in user sees the waitlist panel instead of the chat.
    private fun showCopilotChat() {
        if (chatEnabled) {
            displayCopilotChat()
        } else {
            replaceContent(waitlistInformationalPanel())
        }
    }

    private fun displayCopilotChat() {
        // Already signed in means the chat is assumed to be shown, so nothing is replaced.
        if (lastState == AuthStatusResult.Status.Ok || lastState == AuthStatusResult.Status.MaybeOk) {
            return
        }

        log.debug("Display copilot content")
        val contents = toolWindow.contentManager.contents
        // Checks only the first content; an existing chat view is kept, so the session state is
        // not rebuilt.
        if (contents.isNotEmpty() && contents.first().component is ChatSessionTransitionalComponent) {
            log.debug("Content is already shown, do nothing")
        } else {
            log.debug("Content is not already shown, creating new content")
            replaceContent(chatSessionManager.currentChatSessionController.component.transitionalComponent)
        }
    }

    // Shows the given session, then copies the current user onto every session the manager holds.
    private fun setCurrentChatSession(chatSessionController: ChatSessionController) {
        replaceContent(chatSessionController.component.transitionalComponent)
        // Holds the collection's monitor while iterating over it.
        synchronized(chatSessionManager.chatSessionsControllers) {
            chatSessionManager.chatSessionsControllers.forEach { it.session.user = userService.getUser() }
        }
    }

    // Content creation happens on the calling thread, while the remove-and-add is queued and
    // skipped if the window has been disposed by the time it runs.
    private fun replaceContent(component: JComponent) {
        try {
            val contentFactory: ContentFactory = ContentFactory.getInstance()
            // The content has an empty title and is created with isLockable false.
            val copilotChatContent: Content =
                contentFactory.createContent(component, "", false)

            val project = toolWindow.project
            ToolWindowManager.getInstance(project).invokeLater {
                if (!toolWindow.isDisposed) {
                    // Passing true disposes the removed contents, so the window always ends up
                    // with exactly this single content.
                    toolWindow.contentManager.removeAllContents(true)
                    toolWindow.contentManager.addContent(copilotChatContent)
                }
            }
        } catch (e: NullPointerException) {
            // A NullPointerException while building or queuing the content is logged, and the
            // window keeps its previous content.
            log.warn("Failed to replace content in Copilot Chat tool window", e)
        }
    }
}
