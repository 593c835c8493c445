/*
 * Keeps one project's chat session controllers, chooses which one is current, and sends the
 * project's chat events (user messages, entry points, deletes, renames, ratings, reference
 * changes) either to that controller or to the persistence service. Properties are initialised in
 * declaration order, so persistenceService exists before getOrCreateChatSession builds the first
 * current controller. The init block then registers the listeners. Session ids in chatSessionLocks
 * block new messages. Deleting the current session, or all sessions, publishes a create request on
 * the application message bus so that a replacement session is made.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.input.EntryPointListener
import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.rating.MessageRatingListener
import com.github.cyvotia.chat.references.ChatReferenceAdditionListener
import com.github.cyvotia.chat.references.ChatReferenceRemovalListener
import com.github.cyvotia.chat.references.ReferenceComponent
import com.github.cyvotia.chat.session.listener.AllChatSessionsDeleteRequestListener
import com.github.cyvotia.chat.session.listener.ChatSessionCreateRequestListener
import com.github.cyvotia.chat.session.listener.ChatSessionDeleteRequestListener
import com.github.cyvotia.chat.session.listener.ChatSessionRenameRequestListener
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.chat.session.persistence.Client
import com.github.cyvotia.chat.session.persistence.chatSessionsPersistenceService
import com.github.cyvotia.chat.session.persistence.getLastActiveSession
import com.github.cyvotia.chat.session.persistence.renameSession
import com.github.cyvotia.chat.session.persistence.toChatSession
import com.github.cyvotia.chat.session.persistence.toPersistedChatSession
import com.github.cyvotia.chat.session.persistence.toPersistedChatSessionNameSource
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.github.FeatureFlagManager
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager

/**
 * Class used to manage chat sessions.
 * This class is used to manage the chat controller and to interact with the chat session.
 */
class ChatSessionManager(
    override val project: Project,
    private val user: GitHubUser,
    private val log: Logger = GitHubLogger(ChatSessionManager::class.java),
    val client: Client = Client(),
) :
    SessionManager,
    UserMessageListener,
    EntryPointListener,
    ChatSessionDeleteRequestListener,
    ChatSessionRenameRequestListener,
    AllChatSessionsDeleteRequestListener,
    MessageRatingListener,
    ChatReferenceAdditionListener,
    ChatReferenceRemovalListener {
    /**
     * All controllers created so far, at most one per session id. Adds and removals synchronize on
     * this list.
     */
    private val chatSessionsControllers = mutableListOf<ChatSessionController>()
    /**
     * Ids of locked sessions. sendMessage ignores any session whose id is in this set.
     */
    private val chatSessionLocks = mutableSetOf<String>()
    /**
     * Notified inside the chatSessionLocks monitor each time lockSession runs.
     */
    private val lockListeners = mutableListOf<ChatLockListener>()
    private val unlockListeners = mutableListOf<ChatUnlockListener>()
    /**
     * Scoped to this project and user name. It must stay declared above
     * currentChatSessionController, whose initializer reads it.
     */
    private val persistenceService: ChatSessionPersistenceService = chatSessionsPersistenceService(project, user.name)

    /**
     * Set at construction from the last active persisted session, or from a fresh one. Reassigned
     * whenever newChatSessionController runs with setActive true.
     */
    var currentChatSessionController: ChatSessionController = getOrCreateChatSession()

    /**
     * Runs after currentChatSessionController is assigned, so any event received after
     * registration finds a controller.
     */
    init {
        UserMessageListener.register(this)
        EntryPointListener.register(this)
        ChatSessionDeleteRequestListener.register(this)
        ChatSessionRenameRequestListener.register(this)
        AllChatSessionsDeleteRequestListener.register(this)
        MessageRatingListener.register(this)
        ChatReferenceAdditionListener.register(this)
        ChatReferenceRemovalListener.register(this)
    }

    /**
     * Matches by session id, not object identity. On a miss, a new controller is registered but
     * not made current. For example, renaming an old session from a list creates its controller
     * without switching the chat view.
     */
    fun getControllerForChatSession(chatSession: ChatSession): ChatSessionController =
        chatSessionsControllers.firstOrNull { it.session.id == chatSession.id } ?: newChatSessionController(
            chatSession,
            false,
        )

    override fun onSessionDeleteRequest(project: Project?, chatSession: ChatSession) {
        // Every manager receives every broadcast, so each one ignores events for other projects. A
        // null project never matches.
        if (this.project != project) {
            return
        }

        // Attaching the controller lets deleteChatSession stop its responses and compare its id
        // with the current session.
        if (chatSession.controller == null) {
            chatSession.controller = getControllerForChatSession(chatSession)
        }

        deleteChatSession(chatSession)
    }

    override fun onSessionDeleteRequest(project: Project?) {
        if (this.project != project) {
            return
        }

        deleteAllChatSessions()
    }

    /**
     * Messages without a turn id are not persisted, so their rating is dropped.
     */
    override fun onRating(chatMessage: ChatMessage) {
        chatMessage.turnId?.let {
            persistenceService.updateRating(it, chatMessage.rating.value)
        }
    }

    override fun onSessionRenameRequest(
        project: Project,
        chatSession: ChatSession,
        newName: String,
        source: ChatSessionNameSource,
    ) {
        if (this.project != project) {
            return
        }

        try {
            // A name the user chose outranks Copilot. If the name source is USER and the request
            // comes from COPILOT, the method returns before anything is persisted.
            if (chatSession.name.source.isUser() && source.isCopilot()) {
                return
            }

            log.trace("Attempting to rename chat session ${chatSession.name.value} to $newName")

            val controller = getControllerForChatSession(chatSession)

            // Persisted before the in-memory rename. If this throws, the name and toolbar stay
            // unchanged and the catch only logs.
            renameSession(
                persistenceService,
                controller.session.toPersistedChatSession(project.name, client),
                newName,
                source.toPersistedChatSessionNameSource(),
            )

            when (source) {
                ChatSessionNameSource.USER -> controller.session.name.renameByUser(newName)
                ChatSessionNameSource.COPILOT -> controller.session.name.renameByCopilot(newName)
                else -> Unit
            }

            controller.component.chatSessionComponent.updateToolbarForController(controller)

            log.trace("Renamed session ${controller.session.name.value} to $newName")
        } catch (e: Exception) {
            log.error("Failed to rename session", e)
        }
    }

    override fun onReferenceAddition(project: Project, virtualFile: VirtualFile) {
        if (this.project != project) {
            return
        }

        // Skipping duplicates keeps currentReferences and the input panel chips in step.
        if (currentChatSessionController.currentReferences.contains(virtualFile)) {
            return
        }

        // Don't add binary files as references
        if (virtualFile.fileType.isBinary) {
            return
        }

        // References always go to the current controller, whichever session was visible when the
        // file was chosen.
        currentChatSessionController.currentReferences += virtualFile

        currentChatSessionController.component.chatSessionComponent.chatInputPanel.addExplicitReference(
            project,
            virtualFile,
        )
    }

    override fun onReferenceRemoval(referenceComponent: ReferenceComponent) {
        if (this.project != referenceComponent.project) {
            return
        }

        // The panel removal below still runs when the file was not in the list.
        if (currentChatSessionController.currentReferences.contains(referenceComponent.virtualFile)) {
            currentChatSessionController.currentReferences -= referenceComponent.virtualFile
        }

        currentChatSessionController.component.chatSessionComponent.chatInputPanel.removeExplicitReference(
            referenceComponent,
        )
    }

    override fun onEntryPoint(content: String, project: Project?) {
        if (this.project != project) {
            return
        }

        // The window opens before the feature flag check, so an entry point shows it even when
        // chat is disabled.
        ensureChatWindowIsOpen()

        val featureFlags = FeatureFlagManager.getFeatureFlags()

        // Null flags count as enabled. Only flags that were loaded and have chat off stop the
        // message.
        if (featureFlags != null && !featureFlags.isChatEnabled) {
            return // Entry points can access this code even if chat isn't enabled
        }

        // Passes null references, so explicit references the user has attached are not sent with
        // entry point content.
        sendMessage(content, currentChatSessionController.session, null, null)
    }

    private fun ensureChatWindowIsOpen() {
        val toolWindowManager = ToolWindowManager.getInstance(project)
        toolWindowManager.getToolWindow("GitHub Copilot Chat")?.let { toolWindow ->
            if (!toolWindow.isVisible) {
                toolWindow.show(null)
            }
        }
    }

    override fun onUserMessage(content: String, chatSession: ChatSession, followUp: ChatFollowUp?) {
        // Messages for any session other than the current one are dropped.
        if (chatSession.id != currentChatSessionController.session.id) {
            return
        }

        // toList gives the controller a snapshot, so later reference changes do not alter this
        // message.
        sendMessage(content, chatSession, followUp, currentChatSessionController.currentReferences.toList())
    }

    private fun sendMessage(
        content: String,
        chatSession: ChatSession,
        followUp: ChatFollowUp?,
        references: List<VirtualFile>?,
    ) {
        // A locked session silently drops the message, and its history is not touched.
        if (isLocked(chatSession)) {
            return
        }

        // History is appended before follow-ups are cleared and the message reaches the
        // controller. The casts below throw if the session has no controller.
        chatSession.history += content

        (chatSession.controller as ChatSessionController).component.chatSessionComponent.updateFollowUps(listOf())

        (chatSession.controller as ChatSessionController).addUserMessage(
            content,
            followUp,
            references,
        )
    }

    /**
     * Tries to get the last active chat session, if there's no active session then a new session is created.
     * @return The current chat session controller
     */
    private fun getOrCreateChatSession(): ChatSessionController {
        // Null when nothing is persisted, in which case newChatSession creates and persists a
        // session.
        val getLastActiveSession = getLastActiveSession(persistenceService)

        val chatSession = getLastActiveSession?.let { it.toChatSession(user) }
        return chatSession?.let { newChatSessionController(chatSession) } ?: newChatSession()
    }

    /**
     * Creates a new chat session with a controller and returns the controller.
     * A new [ChatSession] object is created and passed into a new [ChatSessionController].
     */
    fun newChatSession(): ChatSessionController {
        log.info("New chat session requested")

        val session =
            ChatSession(
                user = user,
            )

        // The session is persisted before its controller exists, so it becomes visible to
        // getChatSessions right away.
        val persistedSession = session.toPersistedChatSession(project.name, client)

        persistenceService.persistSession(persistedSession)

        return newChatSessionController(session)
    }

    /**
     * setActive false lets getControllerForChatSession add a controller without changing the
     * current one.
     */
    private fun newChatSessionController(session: ChatSession, setActive: Boolean = true): ChatSessionController {
        val controller = ChatSessionController(this, persistenceService, session)
        synchronized(chatSessionsControllers) {
            chatSessionsControllers.add(controller)
            if (setActive) {
                // On the first call, made from currentChatSessionController's own initializer, the
                // backing field is still null at runtime. The safe calls skip stopping the scroll
                // worker in that case.
                val scrollWorker = currentChatSessionController
                    ?.component
                    ?.chatSessionComponent
                    ?.messagePanelScrollWorker
                // Stops the outgoing session's scrolling before switching to the new controller.
                scrollWorker?.stop()
                // Set the current chat session controller to the new one
                currentChatSessionController = controller
            }
        }
        return controller
    }

    override fun deleteChatSession(chatSession: ChatSession) {
        // Active responses are stopped before the stored session disappears.
        chatSession.controller?.stopActiveResponses()

        persistenceService.deleteSession(chatSession.id)

        synchronized(chatSessionsControllers) {
            chatSessionsControllers.removeAll { it.session.id == chatSession.id }
        }

        // If the session has no controller, this check is false and no replacement is requested.
        // syncPublisher delivers the create request on this thread before returning.
        if (chatSession.controller?.session?.id == currentChatSessionController.session.id) {
            log.debug("Deleting current chat session, creating a new one to replace it")
            // Create a new chat session after deleting the current one
            ApplicationManager.getApplication().messageBus
                .syncPublisher(ChatSessionCreateRequestListener.topic)
                .onSessionCreateRequest(project)
        }
    }

    override fun deleteAllChatSessions() {
        // Stops responses without holding the list's monitor, then clears persistence and memory
        // before requesting a new session.
        chatSessionsControllers.forEach { it.stopActiveResponses() }

        persistenceService.deleteAllSessions()

        synchronized(chatSessionsControllers) {
            chatSessionsControllers.clear()
        }

        // Create a new chat session after deleting all the current ones
        ApplicationManager.getApplication().messageBus
            .syncPublisher(ChatSessionCreateRequestListener.topic)
            .onSessionCreateRequest(project)
    }

    /**
     * A null limit is passed straight to the persistence service. Each persisted session is
     * rebuilt for this user.
     */
    override fun getChatSessions(limit: Int?): List<ChatSession> =
        persistenceService
            .getSessions(limit = limit)
            .map {
                it.toChatSession(user)
            }

    override fun lockSession(chatSession: ChatSession) {
        synchronized(chatSessionLocks) {
            // Listeners run while the monitor is held. Because the monitor is reentrant, a
            // listener that calls isLocked on the same thread does not block.
            chatSessionLocks.add(chatSession.id)
            lockListeners.forEach { it.onLock(chatSession) }
        }
    }

    override fun unlockSession(chatSession: ChatSession) {
        synchronized(chatSessionLocks) {
            // Unlock listeners are notified even when the session was not locked.
            if (isLocked(chatSession)) {
                chatSessionLocks.remove(chatSession.id)
            }
            unlockListeners.forEach { it.onUnlock(chatSession) }
        }
    }

    /**
     * Reentrant, so it can also be called from inside lockSession and unlockSession.
     */
    private fun isLocked(chatSession: ChatSession) = synchronized(chatSessionLocks) { chatSession.id in chatSessionLocks }

    override fun isUnlocked(chatSession: ChatSession) = !isLocked(chatSession)

    override fun addUnlockListener(chatUnlockListener: ChatUnlockListener) {
        // These lists are not synchronized, unlike the lock set.
        unlockListeners.add(chatUnlockListener)
    }

    override fun addLockListener(chatLockListener: ChatLockListener) {
        lockListeners.add(chatLockListener)
    }
}
