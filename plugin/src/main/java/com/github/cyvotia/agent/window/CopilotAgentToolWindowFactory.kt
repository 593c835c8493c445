package com.github.cyvotia.agent.window

import com.github.cyvotia.agent.edit.session.EditSessionManager
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.chat.auth.PanelType
import com.github.cyvotia.chat.auth.chatInformationalPanel
import com.github.cyvotia.chat.precondition.ChatPreconditions
import com.github.cyvotia.chat.precondition.ChatPreconditionsPanel
import com.github.cyvotia.chat.precondition.ChatPreconditionsService
import com.github.cyvotia.chat.window.ContentType
import com.github.cyvotia.onboarding.CopilotOnboardingToolWindow
import com.github.cyvotia.platform.utils.onDisposed
import com.github.cyvotia.status.CopilotAuthStatus
import com.github.cyvotia.status.isReady
import com.github.cyvotia.status.subscribeToCopilotAuthStatus
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory

/**
 * The chat tool window ([ID], declared in plugin.xml, so its "Activate…ToolWindow" action is there before the agent's
 * handshake adds the editor menu entries): filled with the project's agent sessions (the current one is shown), or
 * with the current edit session in Edit mode; until the user is signed in and chat's preconditions hold, with the
 * sign-in, unauthorized, preconditions or loading panel.
 */
class CopilotAgentToolWindowFactory : ToolWindowFactory, ProjectActivity, DumbAware {
    override suspend fun execute(project: Project) {
        // The edit sessions' manager hears the files added to the working set from the start.
        project.service<EditSessionManager>()
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val manager = project.service<CopilotAgentSessionManager>()
        // In Edit mode the window shows the edit session instead of the agent session.
        val chat = project.service<EditSessionManager>().chatWindowComponent(manager.component)
        manager.currentSessionController
        // updateUi maps the sign-in status and the preconditions to the content shown.
        val preconditionService = ChatPreconditionsService()
        var preconditions = ChatPreconditions.UNKNOWN
        var authStatus: CopilotAuthStatus = CopilotAuthStatus.NotSignedIn
        var currentContentType: ContentType? = null
        fun updateUi(): Unit = synchronized(toolWindow) {
            val newContentType = when {
                authStatus is CopilotAuthStatus.NotSignedIn || authStatus is CopilotAuthStatus.TokenInvalid ||
                    authStatus is CopilotAuthStatus.FailedToGetToken -> ContentType.SIGN_IN
                authStatus is CopilotAuthStatus.NotAuthorized -> ContentType.UNAUTHORIZED
                preconditions.status().isNotOk -> ContentType.PRECONDITIONS
                authStatus is CopilotAuthStatus.Unknown -> ContentType.LOADING
                authStatus.isReady() && preconditions.status().isOk() -> ContentType.CHAT
                else -> ContentType.LOADING
            }
            // A preconditions panel is built anew on every call; the others only when the type changed.
            if (newContentType == currentContentType && !newContentType.isPreconditions) return
            currentContentType = newContentType
            val content = when {
                newContentType.isPreconditions -> ChatPreconditionsPanel(preconditions, preconditionService)
                newContentType.isChat -> chat
                newContentType.isSignIn -> chatInformationalPanel(PanelType.signInPanel)
                newContentType.isUnauthorized -> chatInformationalPanel(PanelType.unauthorizedPanel)
                else -> chatInformationalPanel(PanelType.loadingPanel)
            }
            ToolWindowManager.getInstance(project).invokeLater {
                with(toolWindow.contentManager) {
                    removeAllContents(true)
                    addContent(ContentFactory.getInstance().createContent(content, "", false))
                }
            }
        }
        val preconditionsSubscription = preconditionService.subscribeToPreconditions {
            preconditions = it
            updateUi()
        }
        val authSubscription = subscribeToCopilotAuthStatus { status ->
            authStatus = status
            updateUi()
        }
        project.onDisposed {
            preconditionsSubscription.unsubscribe()
            authSubscription.unsubscribe()
        }
    }

    companion object {
        /** The id the chat window's callers look it up by: the product name (as in the welcome window's id) and "Chat". */
        val ID = CopilotOnboardingToolWindow.ID.removePrefix("Welcome to ") + " Chat"
    }
}
