package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.input.EntryPointListener
import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager

/**
 * Holds one project's sessions and the set of locked sessions. It subscribes to user messages and
 * entry points on construction.
 */
class ChatSessionManager(
    override val project: Project? = null,
    private val log: Logger = GitHubLogger(ChatSessionManager::class.java),
) : SessionManager,
    UserMessageListener,
    EntryPointListener {
    val chatSessionsControllers = mutableListOf<ChatSessionController>()
    private val chatSessionLocks = mutableSetOf<ChatSession>()
    private val lockListeners = mutableListOf<ChatLockListener>()
    private val unlockListeners = mutableListOf<ChatUnlockListener>()

    /**
     * Declared before the init block, so a current session exists before any listener is
     * registered.
     */
    var currentChatSessionController: ChatSessionController = newChatSession()

    init {
        UserMessageListener.register(this)
        EntryPointListener.register(this)
    }

    override fun onEntryPoint(
        content: String,
        project: Project?,
    ) {
        // Entry-point events are application-wide. Events for other projects are ignored.
        if (this.project != project) {
            return
        }

        // The window is shown even when chat access is denied below.
        ensureChatWindowIsOpen()

        // Skip sending when the feature flags don't grant access to Chat.
        if (FeatureFlagManager.getFeatureFlags()?.hasChatFlags() == false) {
            return
        }

        sendMessage(content, currentChatSessionController.session, null, null)
    }

    private fun ensureChatWindowIsOpen() {
        // Throws when the manager was created without a project.
        val toolWindowManager = ToolWindowManager.getInstance(this.project!!)
        toolWindowManager.getToolWindow("GitHub Copilot Chat")?.apply {
            if (!isVisible) {
                show(null)
            }
        }
    }

    override fun onUserMessage(
        content: String,
        chatSession: ChatSession,
        followUp: ChatFollowUp?,
    ) {
        // Messages from sessions other than the current one are dropped.
        if (chatSession != currentChatSessionController.session) {
            return
        }

        // Passes a copy of the references taken at send time.
        sendMessage(content, chatSession, followUp, currentChatSessionController.currentReferences.toList())
    }

    private fun sendMessage(
        content: String,
        chatSession: ChatSession,
        followUp: ChatFollowUp?,
        references: List<VirtualFile>?,
    ) {
        // A locked session drops the message entirely, including the history entry.
        if (isLocked(chatSession)) {
            return
        }

        chatSession.history.add(content)
        (chatSession.controller as ChatSessionController).component.updateFollowUps(emptyList())
        (chatSession.controller as ChatSessionController).addUserMessage(content, followUp, references)
    }

    fun newChatSession(): ChatSessionController {
        log.info("New chat session requested")

        val chatSessionController = ChatSessionController(this)
        synchronized(chatSessionsControllers) {
            chatSessionsControllers.add(chatSessionController)
            // Not yet assigned while the constructor creates the first session.
            currentChatSessionController?.component?.messagePanelScrollWorker?.stop()
            currentChatSessionController = chatSessionController
        }

        return chatSessionController
    }

    /**
     * Listeners run while holding the lock set's monitor.
     */
    override fun lockSession(chatSession: ChatSession) {
        synchronized(chatSessionLocks) {
            chatSessionLocks.add(chatSession)
            lockListeners.forEach { it.onLock(chatSession) }
        }
    }

    override fun unlockSession(chatSession: ChatSession) {
        synchronized(chatSessionLocks) {
            // Unlock listeners fire even when the session was not locked.
            if (isLocked(chatSession)) {
                chatSessionLocks.remove(chatSession)
            }
            unlockListeners.forEach { it.onUnlock(chatSession) }
        }
    }

    fun isLocked(chatSession: ChatSession): Boolean = chatSession in chatSessionLocks

    override fun isUnlocked(chatSession: ChatSession): Boolean = !isLocked(chatSession)

    override fun addUnlockListener(chatUnlockListener: ChatUnlockListener) {
        this.unlockListeners.add(chatUnlockListener)
    }

    override fun addLockListener(chatLockListener: ChatLockListener) {
        this.lockListeners.add(chatLockListener)
    }
}
