/*
 * Keeps one ChatSessionController per chat session of a project and routes chat events to them.
 * Construction builds the persistence service, then resumes the last active persisted session or
 * persists a fresh one, and only then registers itself for user-message, entry-point, rename,
 * delete, rating and reference events. Most handlers first drop events meant for another project
 * or for a session that is not current. Messages go through sendMessage, which refuses locked
 * sessions and hands the query to the controller with persistence, message-view and follow-up
 * progress handlers. Deleting the current session, or all sessions, publishes a create request so
 * that a replacement session follows.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.input.EntryPointListener
import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ChatMessageType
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

class ChatSessionManager(
    override val project: Project,
    private val user: GitHubUser,
    private val log: Logger = GitHubLogger(ChatSessionManager::class.java),
    val client: Client = Client(),
) : SessionManager,
    UserMessageListener,
    EntryPointListener,
    ChatSessionDeleteRequestListener,
    ChatSessionRenameRequestListener,
    AllChatSessionsDeleteRequestListener,
    MessageRatingListener,
    ChatReferenceAdditionListener,
    ChatReferenceRemovalListener {
    /**
     * Controllers created so far, matched by session id; add, remove and clear happen while
     * synchronized on this list.
     */
    private val chatSessionsControllers: MutableList<ChatSessionController> = mutableListOf()
    /**
     * Ids of locked sessions. Because this is a set, locking twice still needs only one unlock,
     * and sendMessage drops messages for any id held here.
     */
    private val chatSessionLocks: MutableSet<String> = mutableSetOf()
    /**
     * Called inside the chatSessionLocks monitor on every lock; unlockListeners are called
     * likewise on every unlock, even for a session that was not locked.
     */
    private val lockListeners: MutableList<ChatLockListener> = mutableListOf()
    private val unlockListeners: MutableList<ChatUnlockListener> = mutableListOf()

    /**
     * Must be declared before currentChatSessionController, because property initializers run in
     * order and getOrCreateChatSession reads this service.
     */
    private val persistenceService: ChatSessionPersistenceService = chatSessionsPersistenceService(project, user.name)

    /**
     * newChatSessionController already assigns the current controller when it is made active, so
     * this initializer stores the same object a second time.
     */
    var currentChatSessionController: ChatSessionController = getOrCreateChatSession()

    /**
     * Runs after the property initializers, so the current controller already exists when the
     * handlers are registered.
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
     * Reuses the controller whose session id matches; otherwise it builds one without making it
     * current, so looking up an older session never switches the active chat.
     */
    fun getControllerForChatSession(chatSession: ChatSession): ChatSessionController = chatSessionsControllers.firstOrNull { it.session.id == chatSession.id } ?: newChatSessionController(chatSession, false)

    override fun onSessionDeleteRequest(project: Project?, chatSession: ChatSession) {
        if (this.project != project) return
        // deleteChatSession relies on chatSession.controller to stop responses and to detect the
        // current session, so it is filled in here when missing.
        if (chatSession.controller == null) {
            chatSession.controller = getControllerForChatSession(chatSession)
        }
        deleteChatSession(chatSession)
    }

    override fun onSessionDeleteRequest(project: Project?) {
        if (this.project != project) return

        this.deleteAllChatSessions()
    }

    override fun onRating(chatMessage: ChatMessage) {
        // Messages without a turn id have no persisted turn to update and are skipped.
        val turnId = chatMessage.turnId ?: return
        val rating = chatMessage.rating.value

        persistenceService.updateRating(turnId, rating)
    }

    override fun onSessionRenameRequest(project: Project, chatSession: ChatSession, newName: String, source: ChatSessionNameSource) {
        if (this.project != project) return

        try {
            // Note: we cannot overwrite user names that were set manually
            if (chatSession.name.source.isUser && source.isCopilot) return

            log.trace("Attempting to rename chat session ${chatSession.name.value} to $newName")
            val sessionController = getControllerForChatSession(chatSession)
            // The store is renamed before the in-memory name; if this throws, the catch below
            // leaves the session name and the toolbar untouched.
            persistenceService.renameSession(toPersistedChatSession(sessionController.session, project.name, client), newName, toPersistedChatSessionNameSource(source))
            // Sources other than USER and COPILOT are still persisted but leave the in-memory name
            // as it was.
            when (source) {
                ChatSessionNameSource.USER -> {
                    sessionController.session.name.renameByUser(newName)
                }
                ChatSessionNameSource.COPILOT -> {
                    sessionController.session.name.renameByCopilot(newName)
                }
                else -> {}
            }
            sessionController.component.chatSessionComponent.replaceToolbarForController(sessionController)
            log.trace("Renamed session ${sessionController.session.name.value} to $newName")
        } catch (e: Exception) {
            log.error("Failed to rename session", e)
        }
    }

    override fun onReferenceAddition(
        project: Project,
        virtualFile: VirtualFile
    ) {
        if (this.project != project) return
        // A file that is already referenced, or a binary file, is ignored, so each text file
        // appears at most once in the set and in the input panel.
        if (currentChatSessionController.currentReferences.contains(virtualFile)) return
        if (virtualFile.fileType.isBinary) return
        currentChatSessionController.currentReferences.add(virtualFile)
        currentChatSessionController.component.chatSessionComponent.chatInputPanel.addExplicitReference(project, virtualFile)
    }

    override fun onReferenceRemoval(referenceComponent: ReferenceComponent) {
        if (this.project != referenceComponent.project) return
        if (currentChatSessionController.currentReferences.contains(referenceComponent.virtualFile)) {
            currentChatSessionController.currentReferences.remove(referenceComponent.virtualFile)
        }
        // The panel entry is removed even when the file was no longer among the current
        // references.
        currentChatSessionController.component.chatSessionComponent.chatInputPanel.removeExplicitReference(referenceComponent)
    }

    override fun onEntryPoint(content: String, project: Project?) {
        if (this.project != project) return
        ensureChatWindowIsOpen()

        // The return inside let leaves onEntryPoint, so a disabled chat flag stops the send after
        // the window was opened; when no flags are loaded (null), the message is still sent.
        FeatureFlagManager.getFeatureFlags()?.let { featureFlags ->
            if (!featureFlags.isChatEnabled) return
        }

        // Entry-point messages go to the current session with no follow-up and no references.
        sendMessage(content, currentChatSessionController.session)
    }

    private fun ensureChatWindowIsOpen() {
        val toolWindowManager = ToolWindowManager.getInstance(project)
        // A missing tool window is ignored, and a window that is already visible is not shown
        // again.
        toolWindowManager.getToolWindow("GitHub Copilot Chat")?.let { toolWindow ->
            if (!toolWindow.isVisible) {
                toolWindow.show(null)
            }
        }
    }

    override fun onUserMessage(content: String, chatSession: ChatSession, followUp: ChatFollowUp?) {
        // Messages for any session other than the current one are dropped; toList copies the
        // references, so later additions or removals don't change the sent message.
        if (chatSession.id != currentChatSessionController.session.id) return
        sendMessage(content, chatSession, followUp, currentChatSessionController.currentReferences.toList())
    }

    private fun sendMessage(
        content: String,
        chatSession: ChatSession,
        followUp: ChatFollowUp? = null,
        references: List<VirtualFile>? = null,
    ) {
        // A locked session drops the message before anything is recorded in its history or UI.
        if (isLocked(chatSession)) return

        chatSession.history.add(content)
        // Requires the session's controller to be set; the cast fails on null or on another type.
        val sessionController = chatSession.controller as ChatSessionController

        // clear recommended follow-ups
        (chatSession.controller as ChatSessionController)
            .component.chatSessionComponent.updateFollowUps(emptyList())

        // references falls back to an empty list, for example for entry-point messages.
        val chatMessage = ChatMessage(type = ChatMessageType.QUERY, user = chatSession.user, content = content, followUp = followUp, references = references ?: emptyList())
        val messageComponent =
            sessionController
                .component
                .chatSessionComponent
                .addUserMessageWithResponsePlaceholder(chatMessage)
        // Each request gets fresh handler instances bound to this message, its placeholder
        // component and the controller.
        val chatProgressHandlers =
            listOf(
                PersistenceProgressHandler(chatMessage, sessionController, persistenceService),
                CopilotMessageComponentProgressHandler(messageComponent, sessionController),
                FollowUpProgressHandler(sessionController),
            )
        sessionController.executeRequest(chatMessage, chatProgressHandlers)
    }

    /**
     * A resumed session is made current but is not persisted again; only when no last active
     * session exists is a fresh one created and persisted.
     */
    private fun getOrCreateChatSession() =
        getLastActiveSession(persistenceService)?.let { persistedChatSession ->
            newChatSessionController(toChatSession(persistedChatSession, user), true)
        } ?: newChatSession()

    /**
     * Persists the empty session before creating its controller, which becomes current.
     */
    fun newChatSession(): ChatSessionController {
        log.info("New chat session requested")
        val chatSession = ChatSession(user = user)
        persistenceService.persistSession(toPersistedChatSession(chatSession, project.name, client))
        return newChatSessionController(chatSession)
    }

    private fun newChatSessionController(
        chatSession: ChatSession,
        setActive: Boolean = true,
    ): ChatSessionController {
        // Created outside the lock; only the list change and the switch of the current controller
        // are synchronized.
        val chatSessionController = ChatSessionController(this, persistenceService, chatSession)
        synchronized(chatSessionsControllers) {
            chatSessionsControllers.add(chatSessionController)
            if (setActive) {
                // stop any active scroll timers for the outgoing session (none yet during construction)
                currentChatSessionController
                    ?.component
                    ?.chatSessionComponent
                    ?.messagePanelScrollWorker
                    ?.stop()
                // instate the new controller
                currentChatSessionController = chatSessionController
            }
        }
        return chatSessionController
    }

    override fun deleteChatSession(chatSession: ChatSession) {
        // Responses stop and the stored session is deleted before the controller leaves the list.
        // If the controller is null, the check below is false and no replacement is requested.
        chatSession.controller?.stopActiveResponses()
        persistenceService.deleteSession(chatSession.id)
        synchronized(chatSessionsControllers) {
            chatSessionsControllers.removeAll { it.session.id == chatSession.id }
        }
        // if we are deleting the current session, create a new one to replace it
        if (chatSession.controller?.session?.id == currentChatSessionController.session.id) {
            log.debug("Deleting current chat session, creating a new one to replace it")
            // syncPublisher delivers synchronously, so create-request listeners run before this
            // method returns.
            ApplicationManager
                .getApplication()
                .messageBus.syncPublisher(ChatSessionCreateRequestListener.topic)
                .onSessionCreateRequest(project)
        }
    }

    override fun deleteAllChatSessions() {
        // Controllers leave the list after their responses are stopped. A create request always
        // follows, so a fresh session replaces the deleted ones.
        chatSessionsControllers.forEach { it.stopActiveResponses() }
        // The store is cleared before the in-memory list, in the same order as deleteChatSession.
        persistenceService.deleteAllSessions()
        synchronized(chatSessionsControllers) {
            chatSessionsControllers.clear()
        }
        ApplicationManager
            .getApplication()
            .messageBus
            .syncPublisher(ChatSessionCreateRequestListener.topic)
            .onSessionCreateRequest(project)
    }

    /**
     * A null limit is passed to the store unchanged; each persisted session is mapped to a
     * ChatSession for this manager's user.
     */
    override fun getChatSessions(limit: Int?) = persistenceService.getSessions(limit = limit).map { toChatSession(it, user) }

    /**
     * Listeners run inside the monitor after the id is added, so isLocked already reports true to
     * them.
     */
    override fun lockSession(chatSession: ChatSession) {
        synchronized(chatSessionLocks) {
            chatSessionLocks.add(chatSession.id)
            lockListeners.forEach { it.onLock(chatSession) }
        }
    }

    /**
     * isLocked re-enters the same monitor, which JVM locks allow.
     */
    override fun unlockSession(chatSession: ChatSession) {
        synchronized(chatSessionLocks) {
            if (isLocked(chatSession)) {
                chatSessionLocks.remove(chatSession.id)
            }

            unlockListeners.forEach { it.onUnlock(chatSession) }
        }
    }

    /**
     * Synchronized on the same set as lockSession and unlockSession, so a check never sees the set
     * mid-change.
     */
    private fun isLocked(chatSession: ChatSession) = synchronized(chatSessionLocks) { chatSessionLocks.contains(chatSession.id) }

    override fun isUnlocked(chatSession: ChatSession) = !isLocked(chatSession)
    /**
     * These listener lists are not synchronized when added to; they are only read inside the
     * chatSessionLocks monitor.
     */
    override fun addUnlockListener(chatUnlockListener: ChatUnlockListener) {
        unlockListeners.add(chatUnlockListener)
    }

    override fun addLockListener(chatLockListener: ChatLockListener) {
        lockListeners.add(chatLockListener)
    }
}
