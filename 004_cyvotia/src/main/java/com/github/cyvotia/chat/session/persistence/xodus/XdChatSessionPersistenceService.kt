/*
 * Stores chat sessions and their turns for one project and user in an embedded Xodus entity store,
 * using Xodus-dnq entity classes. Construction opens the store, first migrating an older store
 * location if the project reports one, and closes it when the project closes. Each update, delete,
 * persist and query runs its block through the private tx wrapper. If the store is missing or a
 * block throws, that wrapper logs the error and returns null, so writes silently do nothing and
 * getSessions returns an empty list.
 */
package com.github.cyvotia.chat.session.persistence.xodus

import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.chat.session.persistence.PersistedChatSession
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource
import com.github.cyvotia.chat.session.persistence.PersistedTurn
import com.github.cyvotia.chat.session.persistence.Project
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdAnnotation
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdAnnotationDetails
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdChatSession
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdClient
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdMessage
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdTurn
import com.github.cyvotia.chat.session.persistence.xodus.migration.XdStoreMigrationService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.QueryCancellingPolicy
import kotlinx.datetime.Instant
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.toList
import kotlinx.dnq.store.container.createTransientEntityStore
import kotlinx.dnq.util.XdHierarchyNode
import kotlinx.dnq.util.initMetaData

/**
 * The store is opened during construction. If that fails, the instance is still created but every
 * operation becomes a no-op.
 */
class XdChatSessionPersistenceService(
    private val project: Project,
    private val user: String,
    private val log: Logger = defaultLogger(),
    private val storeMigrationService: XdStoreMigrationService = defaultStoreMigrationService()
) : ChatSessionPersistenceService {

    /**
     * Null when initStore failed. Every tx call then returns null without touching the store.
     */
    private val store: TransientEntityStore?

    init {
        this.store = initStore()

        // Ties closing the store to the project's lifecycle.
        project.onClose {
            dispose()
        }
    }

    override fun updateActiveAt(sessionId: String, activeAt: Instant) {
        tx {
            // An unknown session id yields null, so the transaction writes nothing.
            getXdSession(sessionId)?.apply {
                this.activeAt = activeAt.toEpochMilliseconds()
            }
        }
    }

    override fun updateModifiedAt(sessionId: String, modifiedAt: Instant) {
        tx {
            getXdSession(sessionId)?.apply {
                this.modifiedAt = modifiedAt.toEpochMilliseconds()
            }
        }
    }

    override fun updateRating(turnId: String, rating: Int) {
        tx {
            // Looks the turn up by id alone, without the user or session used by the other
            // lookups.
            getXdTurn(turnId)?.apply {
                this.rating = rating
            }
        }
    }

    override fun updateInput(sessionId: String, input: String?) {
        tx {
            getXdSession(sessionId)?.apply {
                this.input = input
            }
        }
    }

    override fun renameSession(sessionId: String, newName: String, source: PersistedChatSessionNameSource) {
        tx {
            getXdSession(sessionId)?.apply {
                this.name = newName
                this.nameSource = source.value
            }
        }
    }

    override fun deleteSession(sessionId: String) {
        tx {
            getXdSession(sessionId)?.delete()
        }
    }

    override fun deleteAllSessions() {
        tx {
            // The query is copied into a list first, so deletion runs over a fixed set rather than
            // over the live query.
            XdChatSession.all().toList().forEach { it.delete() }
        }
    }

    override fun persistSession(session: PersistedChatSession) {
        tx {
            // The entity is built inside the open transaction and saved when the transaction
            // commits.
            session.toXdChatSession()
        }
    }

    override fun getSessions(sortOrder: SortOrder, limit: Int?): List<PersistedChatSession> {
        return tx {
            // Mapping to plain objects happens inside the transaction, while the entities can
            // still be read. A null result from tx becomes an empty list.
            getXdSessions(sortOrder, limit).map { xdSession -> xdSession.toPersistedChatSession() }
        } ?: emptyList()
    }

    override fun persistTurn(turn: PersistedTurn) {
        tx {
            // If the session is not found, the turn is dropped without any error.
            getXdSession(turn.sessionId)?.turns?.add(turn.toXdTurn())
        }
    }

    override fun softDeleteTurn(sessionId: String, turnId: String, deletedAt: Instant) {
        tx {
            // Soft delete: the turn stays stored and only gains a deletedAt stamp in epoch
            // milliseconds.
            getXdTurn(sessionId, turnId)?.apply {
                this.deletedAt = deletedAt.toEpochMilliseconds()
            }
        }
    }

    override fun dispose() {
        store?.close()
    }

    private fun initStore(): TransientEntityStore? {
        return try {
            // A missing path is thrown so that the catch below logs it and leaves the store null.
            val persistencePath = project.persistencePath(true)
                ?: throw RuntimeException("failed to get persistence path")

            // Migration runs before the store at the new path is opened.
            project.oldPersistencePath?.let {
                storeMigrationService.migrateStore(it, persistencePath, true)
            }

            // Entity classes must be registered in XdModel before initMetaData reads
            // XdModel.hierarchy.
            registerXdEntities()

            val file = persistencePath.toFile()
            return createTransientEntityStore(file, ENTITY_STORE_NAME).apply {
                initMetaData(XdModel.hierarchy, this)
            }
        } catch (ex: Throwable) {
            log.info("failed to initialize xodus store with exception: $ex")
            null
        }
    }

    private fun registerXdEntities(): List<XdHierarchyNode> =
        XdModel.registerNodes(
            *arrayOf(
                XdChatSession,
                XdClient,
                XdTurn,
                XdMessage,
                XdAnnotation,
                XdAnnotationDetails
            )
        )

    /**
     * The defaults give a writable transaction. If store is null, store?.tx yields null. If the
     * block throws, the exception is logged and null is returned, so callers never see the
     * failure.
     */
    private fun <T> tx(
        readonly: Boolean = false,
        queryCancellingPolicy: QueryCancellingPolicy? = null,
        isNew: Boolean = false,
        block: TransientStoreSession.() -> T
    ): T? = try {
        store?.tx(
            readonly,
            queryCancellingPolicy,
            isNew,
            block
        )
    } catch (ex: Throwable) {
        log.info("transaction failed with exception: $ex")
        null
    }

    /**
     * Defaults are newest-first with no limit. Results are limited to the constructor's user.
     */
    private fun getXdSessions(sortOrder: SortOrder = SortOrder.DESCENDING, limit: Int? = null): List<XdChatSession> =
        XdChatSession.getSessions(user, sortOrder, limit)

    private fun getXdSession(sessionId: String): XdChatSession? =
        XdChatSession.getSession(user, sessionId)

    private fun getXdTurn(turnId: String): XdTurn? =
        XdTurn.getTurn(turnId)

    private fun getXdTurn(sessionId: String, turnId: String): XdTurn? =
        XdChatSession.getTurn(user, sessionId, turnId)

    companion object {
        // The name given to the entity store created under the persistence path.
        private const val ENTITY_STORE_NAME = "copilot-chat"

        private fun defaultLogger(): Logger = GitHubLogger(XdChatSessionPersistenceService::class.java)
        private fun defaultStoreMigrationService() = XdStoreMigrationService()
    }
}
