/*
 * Drives one chat session: it ties the session to this controller, sends user queries through a
 * conversation service, and streams the replies into the session's UI component while recording
 * each turn for persistence. addUserMessage first puts a placeholder into the UI. It then calls
 * sendMessage on a pooled thread, whose handlers build a persisted turn and pass each event on to
 * callbacks that update the UI on the application's UI thread. Responses in flight are kept in
 * activeCopilotResponses from their start until completion, error or stop, so that
 * stopActiveResponses can cancel them all. Session timestamps and draft input go both into the
 * in-memory session and to the persistence service.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.ConversationServiceFactory
import com.github.cyvotia.chat.conversation.CopilotConversationServiceFactory
import com.github.cyvotia.chat.conversation.agent.rpc.SkillResolution
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.github.cyvotia.chat.conversation.conversationProgressHandler
import com.github.cyvotia.chat.input.prompt.templates.PromptTemplateService
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.message.CopilotMessageComponent
import com.github.cyvotia.chat.message.references.ReferenceType
import com.github.cyvotia.chat.session.component.ChatSessionComponent
import com.github.cyvotia.chat.session.component.ChatSessionTransitionalComponent
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.chat.session.persistence.PersistedMessageBuilder
import com.github.cyvotia.chat.session.persistence.PersistedMessageStatus
import com.github.cyvotia.chat.session.persistence.PersistedMessageType
import com.github.cyvotia.chat.session.persistence.PersistedTurn
import com.github.cyvotia.chat.session.persistence.PersistedTurnBuilder
import com.github.cyvotia.chat.session.persistence.toPersistedMessage
import com.github.cyvotia.chat.session.persistence.toPersistedMessageAnnotations
import com.github.cyvotia.chat.session.listener.ChatSessionRenameRequestListener
import com.github.cyvotia.chat.user.Users
import com.github.cyvotia.chat.utils.getNow
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile
import io.ktor.util.collections.ConcurrentMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant

class ChatSessionController(
    override val chatSessionManager: SessionManager,
    private val persistenceService: ChatSessionPersistenceService,
    override val session: ChatSession,
    conversationServiceFactory: ConversationServiceFactory = CopilotConversationServiceFactory,
    private val log: Logger = GitHubLogger(ChatSessionController::class.java),
) : SessionController {
    init {
        // Runs before the property initialisers below, so the session already points back to this
        // controller when the conversation service and UI components are built with it.
        session.controller = this
    }

    val promptTemplateService: PromptTemplateService = PromptTemplateService()
    /**
     * The factory is used only here, and it receives this controller, so the service can reach
     * back into the session.
     */
    val conversationService: ConversationService = conversationServiceFactory.create(this)

    val currentReferences = mutableSetOf<VirtualFile>()
    val component: ChatSessionTransitionalComponent = ChatSessionTransitionalComponent(
        ChatSessionComponent(controller = this)
    )
    /**
     * Maps each reply's message component to its cancellable response. Entries are added in
     * onBegin and removed on completion, on error or by stopActiveResponses. The concurrent map
     * lets these callbacks work on it from different threads.
     */
    internal val activeCopilotResponses: MutableMap<CopilotMessageComponent, ActiveResponse> = ConcurrentMap()

    override fun unlockSession() {
        chatSessionManager.unlockSession(session)
    }

    override fun lockSession() {
        chatSessionManager.lockSession(session)
    }

    override fun stopActiveResponses(isResponseFiltered: Boolean) {
        // Cancels replies at the service level first, then tears down each tracked reply in the UI
        // and marks its persisted turn through ActiveResponse.cancel.
        conversationService.cancelReplies()

        activeCopilotResponses.forEach { (messageComponent, activeResponse) ->
            messageComponent.typeWriter.stop()
            messageComponent.setCancelled()
            // The flag goes on to the cancel callback built in sendMessage, which records the turn
            // with the CANCELLED status.
            activeResponse.cancel(isResponseFiltered = isResponseFiltered)
            removeActiveResponse(messageComponent)
        }
    }

    internal fun removeActiveResponse(copilotMessageComponent: CopilotMessageComponent) {
        // Removing a component that is not tracked is a no-op, so completion, error and stop can
        // each call this for the same reply.
        if (activeCopilotResponses.containsKey(copilotMessageComponent)) {
            activeCopilotResponses.remove(copilotMessageComponent)
        }
    }

    /**
     * Updates the in-memory session first and then persists the same value, so both agree; it
     * defaults to the current time.
     */
    fun updateActiveAt(activeAt: Instant = Instant.getNow()) {
        session.activeAt = activeAt
        persistenceService.updateActiveAt(session.id, session.activeAt)
    }

    private fun updateModifiedAt(modifiedAt: Instant = Instant.getNow()) {
        session.modifiedAt = modifiedAt
        persistenceService.updateModifiedAt(session.id, modifiedAt)
    }

    fun getSessionInput(): String? = session.input

    fun updateInput(input: String?) {
        // Writes only when the text actually changed, so repeated calls with the same draft cause
        // no persistence work.
        if (session.input != input) {
            persistenceService.updateInput(session.id, input)
            session.input = input
        }
    }

    fun softDeleteTurn(turnId: String) {
        persistenceService.softDeleteTurn(session.id, turnId)
    }

    fun addUserMessage(content: String, followUp: ChatFollowUp? = null, references: List<VirtualFile>? = null) {
        val chatMessage = ChatMessage(
            user = session.user,
            type = ChatMessageType.QUERY,
            content = content,
            followUp = followUp,
            references = references ?: emptyList(),
        )

        val copilotMessageComponent = component.chatSessionComponent.addUserMessageWithResponsePlaceholder(chatMessage)

        // Waiting for the reply blocks a pooled thread rather than the UI thread; runBlocking
        // bridges to the suspend sendMessage.
        ApplicationManager.getApplication().executeOnPooledThread {
            runBlocking {
                var initialMessage = true

                sendMessage(
                    message = chatMessage,
                    onBegin = { activeResponse ->
                        activeCopilotResponses[copilotMessageComponent] = activeResponse
                    },
                    onProgress = { progress ->
                        ApplicationManager.getApplication().invokeLater {

                            // Only the first chunk clears the placeholder text and records the
                            // turn ID; later chunks just append.
                            if (initialMessage) {
                                // Clear the placeholder content
                                initialMessage = false
                                copilotMessageComponent.chatMessage.content = ""

                                // Set the turn ID
                                copilotMessageComponent.chatMessage.turnId = progress.turnId
                            }

                            // add annotations to message component and message
                            if (!progress.annotations.isNullOrEmpty()) {
                                progress.annotations.forEach {
                                    it.startOffset = copilotMessageComponent.offset
                                    // Annotation ranges are absolute within the whole reply; for
                                    // example, with an offset of 10 and a 5-character chunk, each
                                    // annotation spans 10 to 15 and the offset then moves to 15.
                                    it.stopOffset = it.startOffset + progress.reply.length
                                    copilotMessageComponent.chatMessage.annotations.add(it)
                                }
                            }

                            copilotMessageComponent.offset += progress.reply.length
                            copilotMessageComponent.typeWriter.addText(progress.reply)
                        }
                    },
                    onComplete = { progress ->
                        copilotMessageComponent.typeWriter.addOnCompleteListener {
                            unlockSession()
                            progress.followUp?.let { component.chatSessionComponent.updateFollowUps(it.toChatFollowUps()) }
                            progress.skillResolutions?.let {
                                copilotMessageComponent.references = it.toChatReferences()
                            }
                            // A title suggested by the reply is sent as a rename request tagged as
                            // coming from Copilot.
                            progress.suggestedTitle?.let {
                                ChatSessionRenameRequestListener.onSessionRenameRequest(
                                    project = chatSessionManager.project,
                                    session = session,
                                    title = it,
                                    source = ChatSessionNameSource.COPILOT,
                                )
                            }
                            removeActiveResponse(copilotMessageComponent)
                            copilotMessageComponent.forceRefreshTopPanel()
                        }

                        copilotMessageComponent.typeWriter.flush()
                    },
                    onError = { error ->
                        copilotMessageComponent.typeWriter.addOnCompleteListener {
                            // The session is unlocked on error too, so that the user can send
                            // another message.
                            unlockSession()
                            if (error.responseIsFiltered == true) {
                                copilotMessageComponent.setFilter(error.message)
                            } else {
                                copilotMessageComponent.setError(error.message)
                            }
                            copilotMessageComponent.forceRefreshTopPanel()
                        }

                        if (error.responseIsFiltered == true) {
                            // stop other active responses if any of them is filtered
                            stopActiveResponses(isResponseFiltered = true)
                        } else {
                            // Only unfiltered errors flush here. A filtered error instead stops
                            // every active response, this one included, with the filter flag set.
                            copilotMessageComponent.typeWriter.flush()
                        }
                        removeActiveResponse(copilotMessageComponent)
                    },
                )
            }
        }
    }

    internal suspend fun sendMessage(
        message: ChatMessage,
        onBegin: (ActiveResponse) -> Unit,
        onProgress: (ConversationProgressValue) -> Unit,
        onComplete: (ConversationProgressValue) -> Unit,
        onError: (ConversationError) -> Unit,
    ) {
        // The turn starts from the user's message and gets its response attached only when it is
        // built, so content gathered during streaming is included.
        val turnBuilder = PersistedTurnBuilder(session.id, message.toPersistedMessage())
        val turnResponseBuilder = PersistedMessageBuilder(Users.copilotUser.name, PersistedMessageType.RESPONSE)
        val hasPersistTurnBeenCalled = AtomicBoolean(false)
        // Running length of the reply so far, used to place the persisted annotations of each
        // chunk.
        var messageOffset = 0

        // Returns null when the builder cannot produce a turn; persistTurn then skips saving.
        fun buildTurn(): PersistedTurn? = turnBuilder
            .response(turnResponseBuilder.build())
            .build()

        // Persists the turn at most once, whichever of error, completion or cancellation comes first
        @Synchronized
        fun persistTurn() {
            // compareAndSet lets only the first of error, completion or cancellation save the
            // turn; later calls do nothing, even if the first save found no turn.
            if (hasPersistTurnBeenCalled.compareAndSet(false, true)) {
                val turn = buildTurn()
                if (turn != null) {
                    persistenceService.persistTurn(turn)
                    // The session counts as modified only when a turn was actually saved.
                    updateModifiedAt()
                }
            }
        }

        // Each handler updates the persisted turn before it calls the matching caller callback, so
        // the stored state is set before the UI reacts.
        conversationService.onReply(
            message = message,
            callback = conversationProgressHandler(
                onError = { error ->
                    if (turnResponseBuilder.hasNotBeenCancelled()) {
                        // Once a turn has been cancelled, a later error keeps the CANCELLED status
                        // and is not persisted again; the caller is still told about it.
                        if (error.responseIsFiltered == true) {
                            turnResponseBuilder.status(PersistedMessageStatus.FILTERED)
                        } else {
                            turnResponseBuilder.status(PersistedMessageStatus.ERROR)
                        }

                        // The error text replaces the streamed content, so the stored response
                        // shows the error message.
                        turnResponseBuilder.setContent(error.message)

                        persistTurn()
                    }

                    onError(error)
                },
                onProgress = { progress ->
                    turnBuilder.id(progress.turnId)

                    turnResponseBuilder.appendContent(progress.reply)

                    if (!progress.annotations.isNullOrEmpty()) {
                        // Mirrors the UI offsets: with earlier chunks of 4 characters and a
                        // 6-character chunk, this chunk's annotations span 4 to 10.
                        turnResponseBuilder.annotations(
                            progress.annotations.toPersistedMessageAnnotations(
                                messageOffset,
                                messageOffset + progress.reply.length,
                            )
                        )
                    }

                    messageOffset += progress.reply.length

                    onProgress(progress)
                },
                onComplete = { progress ->
                    if (turnResponseBuilder.hasNotBeenCancelled()) {
                        // File references are added only at completion, from the skill resolutions
                        // the reply reports.
                        progress.skillResolutions?.let {
                            turnResponseBuilder.references(it.toReferences())
                        }

                        persistTurn()
                    }

                    onComplete(progress)
                },
                onBegin = { disposable ->
                    onBegin(
                        ActiveResponse(disposable) {
                            // Run when an active response is cancelled, so a stopped reply is
                            // still saved with what had streamed so far.
                            turnResponseBuilder.status(PersistedMessageStatus.CANCELLED)

                            persistTurn()
                        }
                    )
                },
            )
        )
    }

    internal fun List<SkillResolution>.toReferences(): Set<String> {
        // Keeps only FILE entries and returns their values as a set; this yields an empty set when
        // there are no file references.
        return toChatReferences()[ReferenceType.FILE]
            ?.filter { it.type == ReferenceType.FILE }
            ?.map { it.value }
            ?.toSet()
            ?: emptySet()
    }
}
