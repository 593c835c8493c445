/*
 * Stores agent sessions, with their turns and working-set items, in a Xodus entity store through
 * the Xodus-DNQ model. Each public operation wraps its work in txSuspend, which submits a Callable
 * to a single-thread executor and suspends until the Future completes, so transactions run one at
 * a time in submission order. The store is opened lazily the first time a queued task reads it,
 * which registers entity types and metadata. If opening fails, store stays null and every
 * transaction yields null. Errors inside a transaction are logged and turned into null, so callers
 * see missing data instead of exceptions.
 */
package com.github.cyvotia.agent.session.persistence.xodus

import com.github.cyvotia.agent.session.persistence.AbstractAgentSessionPersistenceService
import com.github.cyvotia.agent.session.persistence.PersistedAgentSession
import com.github.cyvotia.agent.session.persistence.PersistedAgentTurn
import com.github.cyvotia.agent.session.persistence.PersistedAgentWorkingSetItem
import com.github.cyvotia.agent.session.persistence.PersistedAgentWorkingSetItemState
import com.github.cyvotia.agent.session.persistence.xodus.entity.XdAgentMessage
import com.github.cyvotia.agent.session.persistence.xodus.entity.XdAgentSession
import com.github.cyvotia.agent.session.persistence.xodus.entity.XdAgentTurn
import com.github.cyvotia.agent.session.persistence.xodus.entity.XdAgentWorkingSetItem
import com.github.cyvotia.agent.session.persistence.xodus.entity.asPersistedAgentSession
import com.github.cyvotia.agent.session.persistence.xodus.entity.asPersistedAgentTurn
import com.github.cyvotia.agent.session.persistence.xodus.entity.serialize
import com.github.cyvotia.agent.session.persistence.xodus.entity.toPersistedAgentSession
import com.github.cyvotia.agent.session.persistence.xodus.entity.toPersistedAgentTurn
import com.github.cyvotia.agent.session.persistence.xodus.entity.toPersistedAgentWorkingSetItem
import com.github.cyvotia.agent.session.persistence.xodus.entity.toXdAgentSession
import com.github.cyvotia.agent.session.persistence.xodus.entity.toXdAgentTurn
import com.github.cyvotia.agent.session.persistence.xodus.entity.toXdAgentWorkingSetItem
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.github.cyvotia.chat.session.persistence.isAscending
import com.github.cyvotia.chat.session.persistence.xodus.tx
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdAgent
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdClient
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdConfirmationRequest
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdConfirmationResponse
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdNotification
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.io.await

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.QueryCancellingPolicy

import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import kotlinx.dnq.store.container.createTransientEntityStore
import kotlinx.dnq.util.XdHierarchyNode
import kotlinx.dnq.util.initMetaData

@Service(Service.Level.PROJECT)
class XdAgentSessionPersistenceService(private val project: Project) : AbstractAgentSessionPersistenceService() {

    private val log: GitHubLogger = DEFAULT_LOGGER

    /**
     * Kotlin's lazy caches whatever initStore returns, including null, so a failed initialization
     * is never retried while this service lives.
     */
    private val store: TransientEntityStore? by lazy {
        initStore()
    }

    /**
     * A concurrency limit of 1 serializes every transaction and keeps them in submission order,
     * which dispose relies on to close the store only after earlier work.
     */
    private val executorService: ExecutorService = AppExecutorUtil.createBoundedApplicationPoolExecutor(
        "GitHub Copilot Agent Persistence",
        1
    )


    /**
     * The conversion runs inside the transaction block; the result is discarded, so the caller
     * cannot tell whether a store was available or the write failed.
     */
    override suspend fun createSession(session: PersistedAgentSession) {
        txSuspend {
            session.toXdAgentSession()
        }
    }

    override suspend fun getSession(sessionId: String): PersistedAgentSession? {
        return txSuspend {
            // find session by id
            val xdSession = getXdSession(sessionId) ?: return@txSuspend null
            // return session
            xdSession.toPersistedAgentSession()
        }
    }

    /**
     * A null from txSuspend, meaning no store or a failed transaction, is turned into an empty
     * list here and in listAllSessions.
     */
    override suspend fun listSessions(user: String, sortOrder: SortOrder, limit: Int?): List<PersistedAgentSession> {
        return txSuspend {
            getXdSessions(user, sortOrder, limit)
                .map { it.toPersistedAgentSession() }
        } ?: emptyList()
    }

    override suspend fun listAllSessions(): List<PersistedAgentSession> {
        return txSuspend {
            XdAgentSession.all().toList().map { it.toPersistedAgentSession() }
        } ?: emptyList()
    }

    /**
     * block runs inside the transaction, so writes it makes through the object from
     * asPersistedAgentSession are committed with it; if the session is missing, block is never
     * called.
     */
    override suspend fun updateSession(sessionId: String, block: (PersistedAgentSession) -> Unit) {
        txSuspend {
            // find session by id
            val xdSession = getXdSession(sessionId) ?: return@txSuspend null
            val session = xdSession.asPersistedAgentSession() ?: return@txSuspend null
            block(session)
            session
        }
    }

    override suspend fun deleteSession(sessionId: String) {
        txSuspend {
            getXdSession(sessionId)?.delete()
        }
    }

    override suspend fun deleteAllSessions(user: String) {
        txSuspend {
            // toList materializes the matching sessions before any delete, so deletions do not run
            // while the query is still being iterated.
            XdAgentSession.query(XdAgentSession::user eq user).toList().forEach {
                it.delete()
            }
        }
    }

    override suspend fun getTurn(sessionId: String, turnId: String): PersistedAgentTurn? {
        return txSuspend {
            // find turn by id
            val xdTurn = getXdTurn(sessionId, turnId) ?: return@txSuspend null
            // return turn
            xdTurn.toPersistedAgentTurn()
        }
    }

    override suspend fun createTurn(turn: PersistedAgentTurn) {
        txSuspend {
            // find session by id
            val xdSession = getXdSession(turn.sessionId) ?: return@txSuspend null
            // If the session is missing or its turns collection is null, the turn is silently
            // dropped.
            xdSession.turns?.add(turn.toXdAgentTurn())
        }
    }

    /**
     * As with updateSession, block only sees the turn when one matches both ids; otherwise nothing
     * runs and null is returned.
     */
    override suspend fun updateTurn(sessionId: String, turnId: String, block: (PersistedAgentTurn) -> Unit) {
        txSuspend {
            val xdTurn = getXdTurn(sessionId, turnId)
            if (xdTurn != null) {
                xdTurn.asPersistedAgentTurn().let(block)
                xdTurn
            } else null
        }
    }

    override suspend fun deleteTurn(sessionId: String, turnId: String) {
        txSuspend {
            val xdTurn = getXdTurn(sessionId, turnId) ?: return@txSuspend null
            xdTurn.delete()
        }
    }

    override suspend fun getWorkingSetItem(
        sessionId: String,
        fileUrl: String
    ): PersistedAgentWorkingSetItem? {
        return txSuspend {
            // find working set item by file url
            val xdWorkingSetItem = getXdWorkingSetItem(sessionId, fileUrl) ?: return@txSuspend null
            // return working set item
            xdWorkingSetItem.toPersistedAgentWorkingSetItem()
        }
    }

    override suspend fun createWorkingSetItem(
        sessionId: String,
        item: PersistedAgentWorkingSetItem
    ) {
        txSuspend {
            val xdSession = getXdSession(sessionId) ?: return@txSuspend null
            // A missing session or a null workingSetItem collection drops the item without error.
            xdSession.workingSetItem?.add(item.toXdAgentWorkingSetItem())
        }
    }

    override suspend fun updateWorkingSetItem(
        sessionId: String,
        fileUrl: String,
        itemState: PersistedAgentWorkingSetItemState
    ) {
        txSuspend {
            getXdWorkingSetItem(sessionId, fileUrl)?.apply {
                // Only the state field is replaced, with the serialized form of itemState; fileUrl
                // and the rest of the item stay as they were.
                state = itemState.serialize()
            }
        }
    }

    override suspend fun deleteWorkingSetItem(sessionId: String, fileUrl: String) {
        txSuspend {
            // Returning Unit rather than null gives txSuspend a concrete type parameter; the
            // session is looked up twice because getXdWorkingSetItem already resolved it once.
            val xdWorkingSetItem = getXdWorkingSetItem(sessionId, fileUrl) ?: return@txSuspend Unit
            val xdSession = getXdSession(sessionId) ?: return@txSuspend Unit

            // The item is removed from the session's workingSetItem link.
            xdSession.workingSetItem?.remove(xdWorkingSetItem)
            Unit
        }
    }

    override fun dispose() {
        // Closing is queued on the executor so it runs after every transaction submitted before it.
        // Reading store here runs initStore if no transaction has touched it yet.
        executorService.execute {
            this.store?.close()
        }
    }

    private fun getXdSession(sessionId: String): XdAgentSession? {
        // If several sessions share this id, firstOrNull returns just one of them.
        return XdAgentSession.query(XdAgentSession::sessionId eq sessionId).firstOrNull()
    }


    private fun getXdSessions(user: String, sortOrder: SortOrder, limit: Int?): List<XdAgentSession> {
        // The limit applies after sorting by createdAt; for example, a descending order with limit
        // 5 yields the five newest sessions of that user, and a null limit yields all of them.
        val query = XdAgentSession.query(XdAgentSession::user eq user)
            .sortedBy(XdAgentSession::createdAt, sortOrder.isAscending)
            .limitIfNeeded(limit)
        return query.toList()
    }

    private fun getXdTurn(sessionId: String, turnId: String): XdAgentTurn? {
        // Matching on both ids keeps a turn with the same turnId in another session from being
        // returned.
        val query = XdAgentTurn.query(
            (XdAgentTurn::turnId eq turnId) and (XdAgentTurn::sessionId eq sessionId)
        )
        return query.firstOrNull()
    }

    private fun getXdWorkingSetItem(
        sessionId: String,
        fileUrl: String
    ): XdAgentWorkingSetItem? {
        // The search is limited to this session's own items; it yields null when the session or
        // its collection is missing.
        val xdSession = getXdSession(sessionId) ?: return null
        return xdSession.workingSetItem
            ?.query(XdAgentWorkingSetItem::fileUrl eq fileUrl)
            ?.firstOrNull()
    }

    private fun initStore(): TransientEntityStore? {
        return try {
            // Any failure here, including a missing persistence path, is caught below and logged
            // at info level, leaving the store null.
            val persistencePath = persistencePath(project, true)
                ?: throw RuntimeException("failed to get persistence path")

            // Entity types must be registered before initMetaData reads XdModel.hierarchy, or
            // their metadata would not be set up in the new store.
            registerXdEntities()

            val store = createTransientEntityStore(persistencePath.toFile(), ENTITY_STORE_NAME)
            initMetaData(XdModel.hierarchy, store)

            return store
        } catch (ex: Throwable) {
            log.info("failed to initialize xodus store with exception: $ex")
            null
        }
    }

    private fun registerXdEntities(): List<XdHierarchyNode> {
        return XdModel.registerNodes(
            XdAgentSession,
            XdAgentTurn,
            XdAgentWorkingSetItem,
            XdAgentTurn,
            XdAgentMessage,
            XdAgent,
            XdConfirmationRequest,
            XdConfirmationResponse,
            XdNotification,
            XdClient,
        )
    }


    /**
     * await suspends the coroutine without blocking its thread until the executor finishes; the
     * defaults open a read-write transaction with no query cancelling policy.
     */
    private suspend fun <T> txSuspend(
        readonly: Boolean = false,
        queryCancellingPolicy: QueryCancellingPolicy? = null,
        isNew: Boolean = false,
        block: (TransientStoreSession) -> T?
    ): T? {
        return tx(readonly, queryCancellingPolicy, isNew, block).await()
    }

    /**
     * A missing store, a block that returns null, and a thrown exception all produce a null
     * result, so callers cannot tell them apart.
     */
    private fun <T> tx(
        readonly: Boolean = false,
        queryCancellingPolicy: QueryCancellingPolicy? = null,
        isNew: Boolean = false,
        block: (TransientStoreSession) -> T?
    ): Future<T?> {
        // transactions run one at a time on the bounded executor
        return executorService.submit(Callable {
            try {
                // Reading store inside the Callable means initStore runs on the executor thread
                // the first time.
                val store = this.store
                if (store != null) {
                    tx(store, readonly, queryCancellingPolicy, isNew, block)
                } else null
            } catch (ex: Throwable) {
                log.info("transaction failed with exception: $ex")
                null
            }
        })
    }

    private fun XdQuery<XdAgentSession>.limitIfNeeded(limit: Int?): XdQuery<XdAgentSession> {
        // A null limit leaves the query unchanged; otherwise take bounds the number of results.
        return this.let { q -> limit?.let { limit -> q.take(limit) } ?: q }
    }

    companion object {
        private const val ENTITY_STORE_NAME = "copilot-agent"

        private val DEFAULT_LOGGER: GitHubLogger
            get() {
                return GitHubLogger(XdAgentSessionPersistenceService::class.java)
            }
    }
}
