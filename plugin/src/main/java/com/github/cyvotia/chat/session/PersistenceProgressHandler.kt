/*
 * Accumulates a chat turn for storage while conversation events arrive, then writes it through the
 * persistence service. The request message seeds a turn builder, and a separate builder collects
 * the copilot response. Progress events append reply text, place annotations at a running offset
 * and merge steps. Completion adds references, while errors set a status and replace the content.
 * Both terminal events end in persistTurn, which is synchronized and guarded by an atomic flag,
 * and each write also updates the session's modified time; unauthorized and begin events are
 * ignored.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.conversation.ConversationProgressHandler
import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.github.cyvotia.chat.conversation.agent.rpc.message.StepUpdater
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.chat.session.persistence.PersistedMessageBuilder
import com.github.cyvotia.chat.session.persistence.PersistedMessageStatus
import com.github.cyvotia.chat.session.persistence.PersistedMessageType
import com.github.cyvotia.chat.session.persistence.PersistedTurn
import com.github.cyvotia.chat.session.persistence.PersistedTurnBuilder
import com.github.cyvotia.chat.session.persistence.toPersistedMessage
import com.github.cyvotia.chat.session.persistence.toPersistedMessageAnnotations
import com.github.cyvotia.chat.conversation.agent.rpc.toReferences
import com.github.cyvotia.chat.conversation.Users
import com.github.cyvotia.chat.utils.now
import com.intellij.openapi.Disposable
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.datetime.Instant

class PersistenceProgressHandler(
    private val chatMessage: ChatMessage,
    private val sessionController: SessionController,
    private val persistenceService: ChatSessionPersistenceService,
) : ConversationProgressHandler {
    /**
     * Total length of reply text seen so far; the annotation range for each chunk starts here.
     */
    private var messageOffset = 0
    private val turnBuilder = PersistedTurnBuilder(sessionController.session.id, chatMessage.toPersistedMessage())
    private val turnResponseBuilder = PersistedMessageBuilder(Users.copilotUser.name, PersistedMessageType.RESPONSE)
    /**
     * Set to true by the first persistTurn call that actually writes a turn, and publicly
     * readable.
     */
    val hasPersistTurnBeenCalled = AtomicBoolean(false)

    override fun onUnauthorized(unauthorized: Unauthorized) {
    }

    override fun onBegin(disposable: Disposable) {
    }

    override fun onComplete(progress: ConversationProgressValue) {
        // References are attached only while the response builder reports that it has not been
        // cancelled.
        if (turnResponseBuilder.hasNotBeenCancelled()) {
            progress.skillResolutions?.let { turnResponseBuilder.references(it.toReferences()) }
        }

        persistTurn()
    }

    override fun onProgress(progress: ConversationProgressValue) {
        // The turn id is set from every chunk that carries a reply, so the last such chunk wins.
        progress.reply?.let { reply ->
            turnBuilder.id(progress.turnId)
            turnResponseBuilder.appendContent(reply)

            if (!progress.annotations.isNullOrEmpty()) {
                // Annotations are mapped into the range this chunk occupies: after 5 earlier
                // characters, a 4-character reply gives 5 to 9.
                turnResponseBuilder.annotations(
                    progress.annotations.toPersistedMessageAnnotations(
                        messageOffset,
                        messageOffset + reply.length
                    )
                )
            }
        }

        if (!progress.steps.isNullOrEmpty()) {
            StepUpdater(turnBuilder, progress.steps).update()
        }

        // Advanced only after the annotations are mapped, so the current chunk's range starts at
        // the old offset; a chunk without a reply adds 0.
        messageOffset += progress.reply?.length ?: 0
    }

    override fun onError(error: ConversationError) {
        if (turnResponseBuilder.hasNotBeenCancelled()) {
            if (error.responseIsFiltered == true) {
                turnResponseBuilder.status(PersistedMessageStatus.FILTERED)
            } else {
                turnResponseBuilder.status(PersistedMessageStatus.ERROR)
            }

            // The error message replaces any reply text gathered so far.
            turnResponseBuilder.setContent(error.message)
        }

        persistTurn()
    }

    @Synchronized
    fun persistTurn() {
        // A null turn from the builder means nothing is written.
        val turn = buildTurn() ?: return

        // A turn is written only if it has a response with non-blank content or at least one step,
        // and only by the call that flips the flag from false to true; a call skipped for empty
        // content leaves the flag unset, so a later call can still write.
        if (turn.response != null && (turn.response.content.isNotBlank() || turn.steps.isNotEmpty())
            && hasPersistTurnBeenCalled.compareAndSet(false, true)
        ) {
            persistenceService.persistTurn(turn)
            updateModifiedAt()
        }
    }

    fun buildTurn(): PersistedTurn? = turnBuilder
        .response(turnResponseBuilder.build())
        .build()

    /**
     * Stores the time on the session object, then sends the session's stored value to the
     * persistence service.
     */
    fun updateActiveAt(activeAt: Instant = Instant.now) {
        sessionController.session.activeAt = activeAt
        persistenceService.updateActiveAt(sessionController.session.id, sessionController.session.activeAt)
    }

    private fun updateModifiedAt(modifiedAt: Instant = Instant.now) {
        sessionController.session.modifiedAt = modifiedAt
        persistenceService.updateModifiedAt(sessionController.session.id, modifiedAt)
    }

    /**
     * Delegates to the persistence service, using the current session's id.
     */
    fun softDeleteTurn(turnId: String) {
        persistenceService.softDeleteTurn(sessionController.session.id, turnId)
    }
}
