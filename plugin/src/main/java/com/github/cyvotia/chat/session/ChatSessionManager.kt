/*
 * Keeps the chat sessions of one project: controllers for the conversations opened so far, the
 * current one among them, and a set of locked sessions that refuse new messages. Construction
 * first creates a session, then subscribes to application-wide requests: user messages, entry
 * points, load, rename, delete and delete all. The request handlers drop requests for other
 * projects or for a session that is not current. Handlers change the persistence store first and
 * then the in-memory controllers. They announce changes through ChatSessionCreatedListener and
 * ChatSessionCreateRequestListener.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.input.EntryPointListener
import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.session.listener.AllChatSessionsDeleteRequestListener
import com.github.cyvotia.chat.session.listener.ChatSessionDeleteRequestListener
import com.github.cyvotia.chat.session.listener.ChatSessionLoadRequestListener
import com.github.cyvotia.chat.session.listener.ChatSessionRenameRequestListener
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.chat.session.persistence.Client
import com.github.cyvotia.chat.session.persistence.chatSessionsPersistenceService
import com.github.cyvotia.chat.session.persistence.toChatSession
import com.github.cyvotia.chat.session.persistence.toPersistedChatSession
import com.github.cyvotia.chat.session.persistence.toPersistedChatSessionNameSource
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager

class ChatSessionManager(
    override val project: Project? = null,
    private val log: Logger = GitHubLogger(ChatSessionManager::class.java),
) : SessionManager,
    UserMessageListener,
    EntryPointListener,
    ChatSessionLoadRequestListener,
    ChatSessionRenameRequestListener,
    ChatSessionDeleteRequestListener,
    AllChatSessionsDeleteRequestListener {
    /**
     * Additions and removals synchronize on this list itself.
     */
    val chatSessionsControllers = mutableListOf<ChatSessionController>()
    /** The project's conversation store; none without a project. */
    val persistenceService: ChatSessionPersistenceService? by lazy {
        // Resolved on first use, so the store is opened for whoever is signed in at that moment
        // and kept from then on.
        project?.let { it.chatSessionsPersistenceService(userName()) }
    }
    private val client: Client by lazy { Client() }
    /**
     * Guarded by its own monitor; membership follows ChatSession equality.
     */
    private val chatSessionLocks = mutableSetOf<ChatSession>()
    private val lockListeners = mutableListOf<ChatLockListener>()
    private val unlockListeners = mutableListOf<ChatUnlockListener>()

    /**
     * Declared after the collections above because newChatSession adds to chatSessionsControllers
     * during construction, and properties initialize in order.
     */
    var currentChatSessionController: ChatSessionController = newChatSession()

    /**
     * Registration runs after the first session exists, so no request arrives before
     * currentChatSessionController is set.
     */
    init {
        UserMessageListener.register(this)
        EntryPointListener.register(this)
        ChatSessionLoadRequestListener.register(this)
        ChatSessionRenameRequestListener.register(this)
        ChatSessionDeleteRequestListener.register(this)
        AllChatSessionsDeleteRequestListener.register(this)
    }

    /**
     * Falls back to GitHubUser.DEFAULT_NAME when there is no project or no signed-in user.
     */
    private fun userName(): String = project?.let { CopilotPluginService.getInstance(it).currentUser?.name } ?: GitHubUser.DEFAULT_NAME

    /**
     * Stores a session the first time it gets a message, under the user signed in then, so the
     * store lists only conversations that hold something.
     */
    fun persistSessionIfNew(chatSession: ChatSession) {
        val store = persistenceService ?: return
        if (store.getSession(chatSession.id) == null) {
            chatSession.user = com.github.cyvotia.chat.message.GitHubUser(userName())
            // persistenceService is null whenever project is null, so project is set here.
            store.persistSession(chatSession.toPersistedChatSession(project!!.name, client))
        }
    }

    /**
     * A stored session that is not open in a controller is rebuilt, tied to the current controller
     * and labelled with the stored user name.
     */
    override fun getChatSessions(limit: Int?): List<ChatSession> {
        val store = persistenceService ?: return emptyList()
        return store.getSessions(limit = limit).map { persisted ->
            // A conversation open in a controller is listed as that controller's session.
            chatSessionsControllers.firstOrNull { it.session.id == persisted.id }?.session
                ?: persisted.toChatSession(currentChatSessionController, GitHubUser(persisted.user))
        }
    }

    /** Opens a stored conversation (or the open one of that id) as the current session. */
    override fun onSessionLoadRequest(project: Project?, chatSession: ChatSession) {
        // Reloading the conversation already shown is a no-op, so it is neither reset nor
        // republished.
        if (this.project != project || chatSession.id == currentChatSessionController.session.id) return
        // Prefers an open controller, else builds one from the stored copy and keeps it; an id
        // that is neither open nor stored changes nothing.
        val controller = chatSessionsControllers.firstOrNull { it.session.id == chatSession.id }
            ?: persistenceService?.getSession(chatSession.id)?.let { persisted ->
                ChatSessionController(this, persistedSession = persisted).also { synchronized(chatSessionsControllers) { chatSessionsControllers.add(it) } }
            } ?: return
        // The outgoing session's scroll worker stops before the switch, as in newChatSession.
        currentChatSessionController.component.messagePanelScrollWorker?.stop()
        currentChatSessionController = controller
        controller.session.activeAt = kotlinx.datetime.Clock.System.now()
        persistenceService?.updateActiveAt(controller.session.id, controller.session.activeAt)
        // The loaded controller is announced with the same event as a newly created one.
        ChatSessionCreatedListener.onSessionCreated(controller)
    }

    /** A name the user gave is not replaced by a suggested one. */
    override fun onSessionRenameRequest(project: Project?, chatSession: ChatSession, newName: String, source: ChatSessionNameSource) {
        if (this.project != project) return
        // For example, a user-given name ignores a later isCopilot rename, while a user rename
        // still replaces a suggested name.
        if (chatSession.name.source.isUser() && source.isCopilot()) return
        // The store is renamed by id even when the session is not open; in memory the open
        // controller's session is preferred over the passed one.
        persistenceService?.renameSession(chatSession.id, newName, source.toPersistedChatSessionNameSource())
        (chatSessionsControllers.firstOrNull { it.session.id == chatSession.id }?.session ?: chatSession).let { session ->
            session.name = ChatSessionName(newName, source)
            (session.controller as? ChatSessionController)?.component?.updateToolbar()
        }
    }

    /** Deleting the current conversation starts a new one in its place. */
    override fun onSessionDeleteRequest(project: Project?, chatSession: ChatSession) {
        if (this.project != project) return
        val controller = chatSessionsControllers.firstOrNull { it.session.id == chatSession.id }
        // Active responses stop before the stored copy is removed.
        controller?.stopActiveResponses()
        persistenceService?.deleteSession(chatSession.id)
        if (chatSession.id == currentChatSessionController.session.id) {
            // The create request runs at once, so if a subscriber starts a new session, the
            // deleted one is no longer current by the next step.
            ChatSessionCreateRequestListener.onSessionCreateRequest(project)
        }
        synchronized(chatSessionsControllers) {
            // Example: deleting current session A after the request made B current removes A; if
            // no subscriber replaced A, it stays as the current controller.
            chatSessionsControllers.removeAll { it.session.id == chatSession.id && it !== currentChatSessionController }
        }
    }

    /**
     * Stops every response, empties the store and requests a fresh session, then keeps only the
     * controller that is current after that request.
     */
    override fun onSessionDeleteRequest(project: Project?) {
        if (this.project != project) return
        chatSessionsControllers.forEach { it.stopActiveResponses() }
        persistenceService?.deleteAllSessions()
        ChatSessionCreateRequestListener.onSessionCreateRequest(project)
        synchronized(chatSessionsControllers) {
            chatSessionsControllers.retainAll { it === currentChatSessionController }
        }
    }

    /** Ratings of messages from a stored turn are kept with the turn. */
    fun onRating(chatMessage: ChatMessage) {
        // A message without a turnId has no stored turn, so its rating is not persisted.
        chatMessage.turnId?.let { persistenceService?.updateRating(it, chatMessage.rating.value) }
    }

    override fun onEntryPoint(
        content: String,
        project: Project?,
    ) {
        if (this.project != project) {
            return
        }

        // The window opens before the flag check, so it shows even when chat access is denied.
        ensureChatWindowIsOpen()

        // Skip sending when the feature flags don't grant access to Chat.
        if (FeatureFlagManager.getFeatureFlags()?.hasChatFlags() == false) {
            return
        }

        // Entry-point text goes to the current session with no follow-up and no file references.
        sendMessage(content, currentChatSessionController.session, null, null)
    }

    private fun ensureChatWindowIsOpen() {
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
        // Messages for any session other than the current one are dropped.
        if (chatSession != currentChatSessionController.session) {
            return
        }

        // References are copied, so later changes to the current set do not alter this message.
        sendMessage(content, chatSession, followUp, currentChatSessionController.currentReferences.toList())
    }

    private fun sendMessage(
        content: String,
        chatSession: ChatSession,
        followUp: ChatFollowUp?,
        references: List<VirtualFile>?,
    ) {
        // A locked session drops the message without telling the caller.
        if (isLocked(chatSession)) {
            return
        }

        // The session's controller must be a ChatSessionController or the casts below throw; old
        // follow-ups are cleared before the user's message is added.
        chatSession.history.add(content)
        (chatSession.controller as ChatSessionController).component.updateFollowUps(emptyList())
        (chatSession.controller as ChatSessionController).addUserMessage(content, followUp, references)
    }

    fun newChatSession(): ChatSessionController {
        log.info("New chat session requested")

        val chatSessionController = ChatSessionController(this)
        // Adding the controller, stopping the old scroll worker and switching the current one
        // happen under one lock on the list.
        synchronized(chatSessionsControllers) {
            chatSessionsControllers.add(chatSessionController)
            // Not yet assigned while the constructor creates the first session.
            currentChatSessionController?.component?.messagePanelScrollWorker?.stop()
            currentChatSessionController = chatSessionController
        }

        return chatSessionController
    }

    override fun lockSession(chatSession: ChatSession) {
        synchronized(chatSessionLocks) {
            chatSessionLocks.add(chatSession)
            // Lock listeners run while the lock set's monitor is held, so a listener that waits on
            // another thread needing it would stall.
            lockListeners.forEach { it.onLock(chatSession) }
        }
    }

    override fun unlockSession(chatSession: ChatSession) {
        synchronized(chatSessionLocks) {
            if (isLocked(chatSession)) {
                chatSessionLocks.remove(chatSession)
            }
            // Unlock listeners are told even when the session was not locked.
            unlockListeners.forEach { it.onUnlock(chatSession) }
        }
    }

    /**
     * Monitors are reentrant, so unlockSession can call this while already holding the lock.
     */
    fun isLocked(chatSession: ChatSession): Boolean = synchronized(chatSessionLocks) { chatSession in chatSessionLocks }

    override fun isUnlocked(chatSession: ChatSession): Boolean = !isLocked(chatSession)

    override fun addUnlockListener(chatUnlockListener: ChatUnlockListener) {
        // No duplicate check: a listener added twice is called twice.
        this.unlockListeners.add(chatUnlockListener)
    }

    override fun addLockListener(chatLockListener: ChatLockListener) {
        this.lockListeners.add(chatLockListener)
    }
}
