/*
 * Routes chat events from the IntelliJ message bus for one project to per-session controllers and
 * keeps the persisted sessions in step with them. Construction first builds the persistence
 * service and resolves the active controller from the last persisted session or a new one. Only
 * then does it subscribe to the bus, so every handler finds a current controller. User and
 * entry-point messages pass through sendMessage, which builds a query ChatMessage, adds a response
 * placeholder to the UI and hands both to the controller with three progress handlers. A set of
 * locked session IDs, filled by lockSession and emptied by unlockSession, blocks a second request
 * on a busy session, and every deletion ends with a create request published on the application
 * bus.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.agent.getRemoteAgentBySlug
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.input.EntryPointListener
import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.message.references.virtualFilesToFileChatReferences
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
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.onDisposed
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.messages.MessageBusConnection

/**
 * Primary point of interaction between the top-level consumer and the core logic of the Copilot Chat functionality.
 * Handles initialization of the chat window and processing of all user-interactions against that window.
 *
 * <p>
 * An instance of this class is disposed when the containing project is disposed to ensure all listeners are removed.
 * </p>
 */
class ChatSessionManager(

	/**
	 * Project this instance exists in the scope of.
	 */
	override val project: Project,

	/**
	 * GitHub User interacting with the chat.
	 */
	private val user: GitHubUser,

	private val log: Logger = GitHubLogger(ChatSessionManager::class.java),
	val client: Client = Client(),
	private val remoteAgentService: RemoteAgentService = RemoteAgentService()

) : SessionManager, UserMessageListener, EntryPointListener, ChatSessionDeleteRequestListener,
	ChatSessionRenameRequestListener, AllChatSessionsDeleteRequestListener, MessageRatingListener,
	ChatReferenceAdditionListener, ChatReferenceRemovalListener {

	/**
	 * All chat session controllers for this chat window.
	 */
	private val chatSessionsControllers: MutableList<ChatSessionController> = mutableListOf()

	/**
	 * List of locked chat session IDs.
	 */
	private val chatSessionLocks: MutableSet<String> = mutableSetOf()

	/**
	 * Associated chat lock listeners.
	 */
	private val lockListeners: MutableList<ChatLockListener> = mutableListOf()

	/**
	 * Associated chat unlock listeners.
	 */
	private val unlockListeners: MutableList<ChatUnlockListener> = mutableListOf()

	/**
	 * Session persistence service.
	 */
	private val persistenceService: ChatSessionPersistenceService = chatSessionsPersistenceService(project, user.name)

	/**
	 * Current active chat session.
	 */
	var currentChatSessionController: ChatSessionController = getOrCreateChatSession()

	/**
	 * Listener responsible for handling new user messages.
	 *
	 * @see UserMessageListener.onUserMessage
	 */
	private var messageListener: MessageBusConnection? = null

	/**
	 * Listener responsible for handling conversations started from an entry point.
	 *
	 * @see EntryPointListener.onEntryPoint
	 */
	private var entryPointListener: MessageBusConnection? = null

	/**
	 * Listener responsible for handling requests to delete a specific chat session.
	 *
	 * @see ChatSessionDeleteRequestListener.onSessionDeleteRequest
	 */
	private var sessionDeleteListener: MessageBusConnection? = null

	/**
	 * Listener responsible for handling requests to rename a specific chat session.
	 *
	 * @see ChatSessionRenameRequestListener.onSessionRenameRequest
	 */
	private var sessionRenameListener: MessageBusConnection? = null

	/**
	 * Listener responsible for handling requests to delete all chat sessions.
	 *
	 * @see AllChatSessionsDeleteRequestListener.onSessionDeleteRequest
	 */
	private var sessionsDeleteListener: MessageBusConnection? = null

	/**
	 * Listener responsible for reporting message ratings.
	 *
	 * @see MessageRatingListener.onRating
	 */
	private var messageRatingsListener: MessageBusConnection? = null

	/**
	 * Listener responsible for adding a separate reference to the list of references included with a particular message.
	 *
	 * @see ChatReferenceAdditionListener.onReferenceAddition
	 */
	private var referenceAdditionListener: MessageBusConnection? = null

	/**
	 * Listener responsible for removing a separate reference from the list of references included with a particular message.
	 *
	 * @see ChatReferenceRemovalListener.onReferenceRemoval
	 */
	private var referenceRemovalListener: MessageBusConnection? = null

	/**
	 * Each subscription is kept in its own field so dispose can disconnect it later, and the
	 * disposal hook ties these subscriptions to the project's lifetime.
	 */
	init {
		messageListener = UserMessageListener.register(this)
		entryPointListener = EntryPointListener.register(this)
		sessionDeleteListener = ChatSessionDeleteRequestListener.register(this)
		sessionRenameListener = ChatSessionRenameRequestListener.register(this)
		sessionsDeleteListener = AllChatSessionsDeleteRequestListener.register(this)
		messageRatingsListener = MessageRatingListener.register(this)
		referenceAdditionListener = ChatReferenceAdditionListener.register(this)
		referenceRemovalListener = ChatReferenceRemovalListener.register(this)
		onDisposed(project) {
			dispose()
		}
	}

	/**
	 * Disposes the listeners activated by this instance.
	 */
	fun dispose() {
		// The safe calls let dispose run even when a connection field is still null.
		messageListener?.disconnect()
		entryPointListener?.disconnect()
		sessionDeleteListener?.disconnect()
		sessionRenameListener?.disconnect()
		sessionsDeleteListener?.disconnect()
		messageRatingsListener?.disconnect()
		referenceAdditionListener?.disconnect()
		referenceRemovalListener?.disconnect()
	}

	/**
	 * Resolves a chat session controller for the provided [chatSession].
	 *
	 * @param chatSession The [ChatSession] to find the controller for.
	 * @return Associated controller for the provided [chatSession].
	 */
	fun getControllerForChatSession(chatSession: ChatSession): ChatSessionController {
		// The lookup matches on session id rather than object identity, so a ChatSession rebuilt
		// from persistence finds its existing controller. On a miss, a controller is built with
		// setActive false: it joins the list but the active session does not change.
		val controller =
			chatSessionsControllers.firstOrNull { it.session.id == chatSession.id } ?: newChatSessionController(
				chatSession, false
			)

		return controller
	}

	/**
	 * Handles requests to delete a specific chat session on the underlying UI.
	 *
	 * @param project
	 * @param chatSession [ChatSession] to delete.
	 */
	override fun onSessionDeleteRequest(project: Project?, chatSession: ChatSession) {
		// Requests tagged with another project, or with a null project, are ignored because
		// this.project is never null.
		if (this.project != project) return
		// A session taken from the persisted list may have no controller attached.
		// deleteChatSession needs chatSession.controller to stop responses, destroy the session
		// and recognise the current one, so a controller is attached first.
		if (chatSession.controller == null) {
			chatSession.controller = getControllerForChatSession(chatSession)
		}
		deleteChatSession(chatSession)
	}

	/**
	 * Handles requests to delete all chat sessions on the underlying UI.
	 *
	 * @param project
	 */
	override fun onSessionDeleteRequest(project: Project?) {
		// Only requests for this manager's project clear storage; any other project, or null,
		// returns early.
		if (this.project != project) return
		deleteAllChatSessions()
	}

	/**
	 * Handles new message ratings in the underlying UI.
	 *
	 * @param chatMessage Associated message.
	 */
	override fun onRating(chatMessage: ChatMessage) {
		// Ratings are persisted per turn id. A message whose turnId is null is skipped without any
		// error.
		chatMessage.turnId?.also { persistenceService.updateRating(it, chatMessage.rating.value) }
	}

	/**
	 * Handles requests to rename a specific chat session in the underlying UI.
	 *
	 * @param project
	 * @param chatSession Associated session.
	 * @param newName New session name.
	 * @param source Source requesting the rename.
	 */
	override fun onSessionRenameRequest(
		project: Project, chatSession: ChatSession, newName: String, source: ChatSessionNameSource
	) {
		if (this.project != project) return

		// Any exception from persistence or the UI is logged and swallowed, so the bus caller
		// never sees a failed rename.
		try {
			// If this is a copilot rename request and the session has already been renamed by the user then we should cancel
			// the operation
			if (chatSession.name.source.isUser() && source.isCopilot()) return

			log.trace("Attempting to rename chat session ${chatSession.name.value} to $newName")
			// The rename goes through the manager's own controller, so it updates that
			// controller's session object, which need not be the same instance as the chatSession
			// in the event.
			val controller = getControllerForChatSession(chatSession)

			// Set the persisted session name
			persistenceService.renameSession(
				session = controller.session.toPersistedChatSession(user = project.name, client = client),
				newName = newName,
				source = source.toPersistedChatSessionNameSource()
			)

			// Set the in-memory session name
			when (source) {
				// This runs only after the persisted rename has returned, so a persistence failure
				// leaves the in-memory name and toolbar unchanged. Sources other than USER and
				// COPILOT reach the empty else branch, which changes only the persisted name.
				ChatSessionNameSource.USER -> controller.session.name.renameByUser(newName)
				ChatSessionNameSource.COPILOT -> controller.session.name.renameByCopilot(newName)
				else -> {}
			}

			// Set the Toolbar Button name
			controller.component.chatSessionComponent.replaceToolbarForController(controller)

			// The value logged here is read after the rename, so it already shows the new name.
			log.trace("Renamed session ${controller.session.name.value} to $newName")
		} catch (e: Exception) {
			log.error("Failed to rename session", e)
		}
	}

	/**
	 * Handles the addition of a new file reference to the current chat session.
	 *
	 * @param project
	 * @param virtualFile File to reference.
	 */
	override fun onReferenceAddition(project: Project, virtualFile: VirtualFile) {
		// Events for other projects are ignored.
		if (this.project != project) return
		// A file that is already referenced is dropped, so the list holds each file at most once.
		if (currentChatSessionController.currentReferences.contains(virtualFile)) return
		// Files whose file type is binary are never referenced.
		if (virtualFile.fileType.isBinary) return
		// The controller's list is what onUserMessage later copies into the outgoing request. The
		// panel call below only updates what the input panel shows.
		currentChatSessionController.currentReferences.add(virtualFile)
		currentChatSessionController.component.chatSessionComponent.chatInputPanel.addExplicitReference(
			project,
			virtualFile
		)
	}

	/**
	 * Handles the removal of a file reference from the current chat session.
	 *
	 * @param referenceComponent File to remove the reference for.
	 */
	override fun onReferenceRemoval(referenceComponent: ReferenceComponent) {
		// The project is read from the reference component itself, because the event carries no
		// separate project.
		if (this.project != referenceComponent.project) return
		// The file leaves the list only if it is present. The panel removal below runs regardless,
		// so a component whose file was never listed is still removed from the input panel.
		if (currentChatSessionController.currentReferences.contains(referenceComponent.virtualFile)) {
			currentChatSessionController.currentReferences.remove(referenceComponent.virtualFile)
		}
		currentChatSessionController.component.chatSessionComponent.chatInputPanel.removeExplicitReference(
			referenceComponent
		)
	}

	/**
	 * Handles the initialization of a conversation including an entry point.
	 *
	 * @param content User-provided string that expands on the entry point.
	 * @param project
	 */
	override fun onEntryPoint(content: String, project: Project?) {
		if (this.project != project) return
		// The window is opened before the feature-flag check, so with chat disabled the window
		// still appears but no message is sent.
		ensureChatWindowIsOpen()
		// Only an explicit false stops the send. A null flag set counts as enabled.
		if (FeatureFlagManager.featureFlags?.isChatEnabled == false) return
		// Entry-point messages go to the current session with no file references and default
		// arguments, so a locked session drops them.
		sendMessage(content, currentChatSessionController.session)
	}

	/**
	 * Make sure the chat window is open.
	 */
	private fun ensureChatWindowIsOpen() {
		// The tool window is looked up by its id. If none is registered under that id, nothing is
		// shown and the caller still goes on to send.
		val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("GitHub Copilot Chat")
		if (toolWindow != null && !toolWindow.isVisible) {
			toolWindow.show(null)
		}
	}

	/**
	 * Handles a user-initiated message from the chat window.
	 *
	 * @param content
	 * @param chatSession Associated chat session.
	 */
	override fun onUserMessage(
		content: String, chatSession: ChatSession, followUp: ChatFollowUp?, confirmation: ConfirmationResponse?,
		ignoredSkills: List<String>?
	) {

		// Only messages for the current session are handled
		if (chatSession.id != currentChatSessionController.session.id) return
		// The guard above ties this session to the current controller, so its references belong to
		// it. toList copies them, so later additions do not change this request.
		sendMessage(
			content = content,
			chatSession = chatSession,
			followUp = followUp,
			references = currentChatSessionController.currentReferences.toList(),
			confirmation = confirmation,
			ignoredSkills = ignoredSkills
		)
	}

	/**
	 * Sends a query for the provided chat session.
	 * If [references] are provided then they will be referenced in the request body.
	 * Additionally, if the session is locked by a request in progress, then no new conversation can be started and the
	 * call will be ignored unless [cancelActiveResponses] is set.
	 *
	 * @param content Content of the query.
	 * @param chatSession Associated conversation and session.
	 * @param followUp
	 * @param references
	 * @param confirmation Confirmation details for the invocation of an agent that requested user confirmation.
	 * @param ignoredSkills Skills to ignore in the outgoing request.
	 * @param cancelActiveResponses When true all active responses will be cancelled.
	 */
	private fun sendMessage(
		content: String, chatSession: ChatSession, followUp: ChatFollowUp? = null, references: List<VirtualFile>? = null,
		confirmation: ConfirmationResponse? = null, ignoredSkills: List<String>? = null,
		cancelActiveResponses: Boolean = false
	) {
		// While the session is locked by a running request, the send is dropped silently. With
		// cancelActiveResponses set, running responses are stopped first and the send goes ahead.
		if (isLocked(chatSession) && !cancelActiveResponses) {
			return
		}

		if (cancelActiveResponses) chatSession.controller?.stopActiveResponses()

		// The session must already have a controller; a null controller makes this cast throw.
		val chatSessionController = chatSession.controller as ChatSessionController

		// Clear current follow-ups when a message is sent
		chatSessionController.component.chatSessionComponent.updateFollowUps(emptyList())

		// A null references argument becomes an empty list, as for entry-point messages.
		val referencesList = references?.let {
			virtualFilesToFileChatReferences(it)
		} ?: emptyList()

		// Resolve the agent slug from the content or confirmation
		val agentSlug = RemoteAgent.slugFromUserMessage(content, confirmation)

		// The agent is resolved only when a slug was found; otherwise it is null. A null
		// ignoredSkills is sent as an empty list.
		val chatMessage = ChatMessage(
			type = ChatMessageType.QUERY,
			user = chatSession.user,
			message = content,
			references = referencesList,
			followUp = followUp,
			agent = agentSlug?.let { getRemoteAgentBySlug(remoteAgentService, it) },
			confirmationResponse = confirmation,
			ignoredSkills = ignoredSkills ?: emptyList()
		)

		// The returned placeholder is given to the component progress handler, which fills in the
		// response shown under this query.
		val copilotMessageComponent =
			chatSessionController.component.chatSessionComponent.addUserMessageWithResponsePlaceholder(chatMessage)

		// All three handlers are bound to the same controller. The persistence handler gets the
		// query message and the storage service, and the component handler gets the placeholder
		// and the agent service.
		val handlers = listOf(
			PersistenceProgressHandler(chatMessage, chatSessionController, persistenceService),
			CopilotMessageComponentProgressHandler(copilotMessageComponent, chatSessionController, remoteAgentService),
			FollowUpProgressHandler(chatSessionController),
		)

		chatSessionController.executeRequest(chatMessage, handlers)
	}

	/**
	 * Resolves the controller for the last active chat session. If there is no last active session, then a new one is
	 * persisted and used.
	 *
	 * @return Controller of the resolved chat session.
	 */
	private fun getOrCreateChatSession(): ChatSessionController {
		// Restores the last active persisted session for the current user and makes it active. If
		// there is none, or the conversion yields null, a new empty session is persisted and
		// activated instead. This runs during construction, so no listener is registered yet.
		return getLastActiveSession(persistenceService)?.toChatSession(user)?.let { newChatSessionController(it) }
			?: newChatSession()
	}

	/**
	 * Creates a new chat session, without any messages.
	 *
	 * @return Controller of the new [ChatSession].
	 */
	fun newChatSession(): ChatSessionController {
		// Every call creates and persists a new session.
		log.info("New chat session requested")
		val chatSession = ChatSession(user = user)
		// The session is persisted before its controller exists, so getChatSessions lists it even
		// before any message is sent. It is tagged with the project name as user and with this
		// manager's client.
		persistenceService.persistSession(
			chatSession.toPersistedChatSession(
				user = project.name,
				client = client
			)
		)
		// Uses the default setActive, so the new session always becomes the current one.
		return newChatSessionController(chatSession)
	}

	/**
	 * Initializes a new controller to manage the newly active chat session supplied by [chatSession].
	 *
	 * @param chatSession Associated conversation and session.
	 * @param setActive Automatically set the new controller as the active one.
	 * @return Active chat session controller.
	 */
	private fun newChatSessionController(
		chatSession: ChatSession,
		setActive: Boolean = true
	): ChatSessionController {
		// Each controller receives this manager as eventsManager and shares the manager's
		// persistence and agent services.
		val chatSessionController = ChatSessionController(
			eventsManager = this,
			persistenceService = persistenceService,
			session = chatSession,
			remoteAgentService = remoteAgentService
		)
		// Adding to the list and switching the active controller happen under the list's monitor,
		// so threads that take the same lock see both changes together.
		synchronized(chatSessionsControllers) {
			chatSessionsControllers.add(chatSessionController)
			if (setActive) {

				// Pause scroll worker for active content panel; there is none yet while the first session is resolved
				currentChatSessionController?.component?.chatSessionComponent?.messagePanelScrollWorker?.stop()

				// Set the new controller as the active one
				currentChatSessionController = chatSessionController

			}
		}
		return chatSessionController
	}

	/**
	 * Deletes the provided [chatSession]. If the current session is deleted then a new session is requested.
	 *
	 * @param chatSession [ChatSession] to delete.
	 */
	override fun deleteChatSession(chatSession: ChatSession) {
		// With no controller attached, the stop and destroy steps are skipped, but the persisted
		// record is still deleted by id.
		chatSession.controller?.stopActiveResponses()
		chatSession.controller?.destroyChatSession()
		persistenceService.deleteSession(chatSession.id)
		synchronized(chatSessionsControllers) {
			chatSessionsControllers.removeAll { it.session.id == chatSession.id }
		}

		// If we deleted the current chat window, then we need to create a new one
		if (chatSession.controller?.session?.id == currentChatSessionController.session.id) {
			log.debug("Deleting current chat session, creating a new one to replace it")
			// The comparison uses the controller's session, so a session with no controller never
			// matches and no replacement is requested. syncPublisher delivers the request
			// synchronously, so subscribers run before this method returns.
			ApplicationManager.getApplication().messageBus.syncPublisher(ChatSessionCreateRequestListener.topic)
				.onSessionCreateRequest(project)
		}
	}

	/**
	 * Deletes all chat sessions and requests a new active session.
	 */
	override fun deleteAllChatSessions() {
		// Walks every controller this manager built, including inactive ones made by
		// getControllerForChatSession, before storage is wiped.
		chatSessionsControllers.forEach {
			it.stopActiveResponses()
			it.destroyChatSession()
		}
		persistenceService.deleteAllSessions()
		synchronized(chatSessionsControllers) {
			chatSessionsControllers.clear()
		}
		// A create request is always published, even when there were no sessions, so a new session
		// follows the deletion.
		ApplicationManager.getApplication().messageBus.syncPublisher(ChatSessionCreateRequestListener.topic)
			.onSessionCreateRequest(project)
	}

	/**
	 * Gets the list of persisted chat sessions.
	 *
	 * @param limit Optional limit on how many chat sessions should be returned.
	 * @return List of all sessions.
	 */
	override fun getChatSessions(limit: Int?): List<ChatSession> =
		persistenceService.getSessions(limit = limit).map { it.toChatSession(user) }

	/**
	 * The id is added and lock listeners are notified while the set's monitor is held, so an
	 * unlock from another thread waits until every listener has run. Locking an already locked id
	 * leaves the set unchanged but notifies the listeners again.
	 */
	override fun lockSession(chatSession: ChatSession) {
		synchronized(chatSessionLocks) {
			chatSessionLocks.add(chatSession.id)
			// Notify all listeners of a lock on this
			lockListeners.forEach { it.onLock(chatSession) }
		}
	}

	/**
	 * Unlock listeners are notified even when the session was not locked. Removal and notification
	 * share the same monitor as lockSession.
	 */
	override fun unlockSession(chatSession: ChatSession) {
		synchronized(chatSessionLocks) {
			if (isLocked(chatSession)) {
				chatSessionLocks.remove(chatSession.id)
			}
			// Notify all listeners of an unlock on this
			unlockListeners.forEach { it.onUnlock(chatSession) }
		}
	}

	/**
	 * The set is read while holding its monitor; sendMessage relies on this check to drop sends
	 * on busy sessions.
	 */
	private fun isLocked(chatSession: ChatSession): Boolean =
		synchronized(chatSessionLocks) { chatSessionLocks.contains(chatSession.id) }

	override fun isUnlocked(chatSession: ChatSession): Boolean = !isLocked(chatSession)

	/**
	 * Listeners are appended without a duplicate check, so one added twice is notified twice per
	 * unlock.
	 */
	override fun addUnlockListener(chatUnlockListener: ChatUnlockListener) {
		unlockListeners.add(chatUnlockListener)
	}

	/**
	 * Like unlock listeners, lock listeners are never removed and are notified in the order they
	 * were added.
	 */
	override fun addLockListener(chatLockListener: ChatLockListener) {
		lockListeners.add(chatLockListener)
	}

}
