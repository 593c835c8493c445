/*
 * Stores agent sessions, their turns and their working set items in an embedded Nitrite database
 * kept as an MVStore file under the project's persistence directory. Each public operation goes
 * through txSuspend. txSuspend moves to Dispatchers.IO and hands the work to a one-slot executor,
 * so database work runs one task at a time in submission order. tx wraps each task in a Nitrite
 * session and transaction, and parks the transaction in a ThreadLocal so repo<T>() can find it.
 * Failed or uninitialised operations come back as null or an empty list, unless unit-test or debug
 * mode makes them rethrow.
 */
package com.github.cyvotia.agent.session.persistence.nitrite

import com.github.cyvotia.agent.session.persistence.AbstractAgentSessionPersistenceService
import com.github.cyvotia.agent.session.persistence.PersistedAgentSession
import com.github.cyvotia.agent.session.persistence.PersistedAgentTurn
import com.github.cyvotia.agent.session.persistence.PersistedAgentWorkingSetItem
import com.github.cyvotia.agent.session.persistence.PersistedAgentWorkingSetItemState
import com.github.cyvotia.agent.session.persistence.nitrite.entity.NtAgentSession
import com.github.cyvotia.agent.session.persistence.nitrite.entity.NtAgentTurn
import com.github.cyvotia.agent.session.persistence.nitrite.entity.NtAgentWorkingSetItem
import com.github.cyvotia.agent.session.persistence.nitrite.entity.asPersistedAgentSession
import com.github.cyvotia.agent.session.persistence.nitrite.entity.asPersistedAgentTurn
import com.github.cyvotia.agent.session.persistence.nitrite.entity.toNtAgentSession
import com.github.cyvotia.agent.session.persistence.nitrite.entity.toNtAgentTurn
import com.github.cyvotia.agent.session.persistence.nitrite.entity.toNtAgentWorkingSetItem
import com.github.cyvotia.agent.session.persistence.nitrite.entity.toPersistedAgentSession
import com.github.cyvotia.agent.session.persistence.nitrite.entity.toPersistedAgentWorkingSetItem
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.github.cyvotia.chat.session.persistence.isAscending
import com.github.cyvotia.platform.utils.isDebugModeEnabled
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.agent.session.persistence.serializeAgentWorkingSetItemState
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.toCanonicalPath
import com.intellij.util.application
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.io.await
import org.dizitart.kno2.KNO2JacksonMapper
import org.dizitart.no2.Nitrite
import org.dizitart.no2.collection.FindOptions.orderBy
import org.dizitart.no2.common.module.NitriteModule
import org.dizitart.no2.filters.Filter
import org.dizitart.no2.filters.FluentFilter.where
import org.dizitart.no2.mvstore.MVStoreModule
import org.dizitart.no2.repository.ObjectRepository
import org.dizitart.no2.transaction.Transaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * Project-level service, so each open project gets its own database file and its own executor;
 * dispose must run to close them.
 */
@Service(Service.Level.PROJECT)
class NitriteAgentSessionPersistenceService(
    private val project: Project,
) : AbstractAgentSessionPersistenceService() {
    companion object {
        /**
         * A getter, so each read builds a new GitHubLogger; the log field below keeps the one it
         * gets at construction.
         */
        private val DEFAULT_LOGGER get() = GitHubLogger(NitriteAgentSessionPersistenceService::class.java)
    }

    private val log = DEFAULT_LOGGER
    private val dbName = "copilot-agent-sessions-nitrite.db"
    /**
     * Kotlin's lazy caches a null result, so a failed initDb leaves every later operation
     * returning null without retrying. If initDb throws in debug mode, nothing is cached and the
     * next access tries again.
     */
    private val db: Nitrite? by lazy { initDb() }
    /**
     * A bound of 1 means tasks never overlap, which keeps the ThreadLocal transaction and the
     * repositories used by one task free of interleaving from another.
     */
    private val executorService: ExecutorService =
        AppExecutorUtil.createBoundedApplicationPoolExecutor(
            "GitHub Copilot Agent Persistence",
            1
        )

    private fun initDb(): Nitrite? {
        try {
            // A null persistence path becomes an exception here so that it falls into the same
            // catch as MVStore or mapper failures.
            val storeModule = MVStoreModule.withConfig()
                .filePath((project.persistencePath(true) ?: throw RuntimeException("failed to get persistence path")).resolve(dbName).toCanonicalPath())
                .build()

            val jacksonModule = NitriteModule.module(KNO2JacksonMapper())

            return Nitrite.builder()
                .loadModule(storeModule)
                .loadModule(jacksonModule)
                .openOrCreate()
        } catch (e: Exception) {
            log.error("Failed to initialize Nitrite database", e)
            // Only rethrows in unit-test or debug mode; otherwise execution falls through to
            // return null.
            e.throwIfDebugModeEnabled()
        }

        return null
    }

    private fun <T> submit(callable: Callable<T>): Future<T> = executorService.submit(callable)

    /**
     * Holds the transaction of the task now running on this thread, and only while tx is inside
     * its try block.
     */
    private val currentTx = ThreadLocal<Transaction?>()

    /**
     * Inside tx this returns the transaction-bound repository; outside tx, or with no transaction
     * set, it falls back to the database's own repository, and to null if the database failed to
     * open.
     */
    private inline fun <reified T : Any> repo(): ObjectRepository<T>? =
        currentTx.get()?.getRepository(T::class.java) ?: db?.getRepository(T::class.java)

    /**
     * Returns Unit in normal runs so callers can carry on with their null fallback.
     */
    private fun Throwable.throwIfDebugModeEnabled() = if (application.isUnitTestMode || isDebugModeEnabled()) throw this else Unit

    /**
     * Catches every Throwable, including those tx itself rethrows in debug mode. It logs them and
     * yields null, or rethrows once more in debug or unit-test mode. The caller suspends on await
     * until the executor has run the task.
     */
    private suspend fun <T> txSuspend(block: () -> T): T? = withContext(Dispatchers.IO) {
        submit(Callable {
            try {
                tx(block)
            } catch (ex: Throwable) {
                log.warn("transaction failed with exception: $ex")
                ex.throwIfDebugModeEnabled()
                null
            }
        }).await()
    }

    /**
     * Returns null both when the database is missing and when block throws, so callers cannot tell
     * an empty result from a failure. Both the transaction and the session are closed by use after
     * the commit or the rollback.
     */
    private fun <T> tx(block: () -> T): T? {
        val db = this.db ?: return null // if db is not initialized, return null
        return db.createSession().use { session ->
            session.beginTransaction().use { transaction ->
                currentTx.set(transaction)
                // Rollback only covers Exception. A non-Exception Throwable skips it and leaves
                // the transaction to close, then propagates to txSuspend.
                try {
                    val result = block()
                    transaction.commit()
                    result
                } catch (e: Exception) {
                    transaction.rollback()
                    log.warn("Transaction failed with exception", e)
                    e.throwIfDebugModeEnabled()
                    null
                } finally {
                    // Cleared in finally because executor threads are pooled, and a later task
                    // must not pick up a finished transaction.
                    currentTx.remove()
                }
            }
        }
    }

    /**
     * Loads one object by id, lets block mutate it in place, then writes it back; a missing id is
     * a silent no-op.
     */
    private suspend inline fun <I, reified T : Any> update(id: I, crossinline block: (T) -> Unit) {
        txSuspend<Unit> {
            db?.getRepository(T::class.java)?.let { repo ->
                val obj = repo.getById(id) ?: return@txSuspend
                block(obj)
                repo.update(obj)
            }
        }
    }

    /**
     * Mutates and writes back every match, so a filter that hits two objects updates both, and a
     * filter that hits none does nothing.
     */
    private suspend inline fun <reified T : Any> update(filter: Filter, crossinline block: (T) -> Unit) {
        txSuspend<Unit> {
            repo<T>()?.let { repo ->
                repo.find(filter).forEach { obj ->
                    block(obj)
                    repo.update(obj)
                }
            }
        }
    }

    override suspend fun createSession(session: PersistedAgentSession) = txSuspend<Unit> {
        db?.getRepository(NtAgentSession::class.java)?.insert(session.toNtAgentSession())
    }

    /**
     * Returns null if the session, or either child repository, is missing. Otherwise it assembles
     * the session with all turns and working set items whose sessionId matches.
     */
    override suspend fun getSession(sessionId: String): PersistedAgentSession? = txSuspend {
        db?.getRepository(NtAgentSession::class.java)?.let { repo ->
            val session = repo.getById(sessionId) ?: return@txSuspend null

            val turnRepo = db?.getRepository(NtAgentTurn::class.java) ?: return@txSuspend null
            val turns = turnRepo.find(where("sessionId").eq(sessionId)).toList()

            val workingSetRepo = db?.getRepository(NtAgentWorkingSetItem::class.java) ?: return@txSuspend null
            val workingSetItems = workingSetRepo.find(where("sessionId").eq(sessionId)).toList()

            session.toPersistedAgentSession(turns, workingSetItems)
        }
    }

    /**
     * Sorts by activeAt in the direction the caller's SortOrder maps to, then filters by user and
     * applies limit to the query options.
     */
    override suspend fun listSessions(user: String, sortOrder: SortOrder, limit: Int?) =
        txSuspend {
            db?.getRepository(NtAgentSession::class.java)?.let { sessionRepo ->
                val ntSortOrder = sortOrder.isAscending.let {
                    if (it) org.dizitart.no2.common.SortOrder.Ascending else org.dizitart.no2.common.SortOrder.Descending
                }
                val options = orderBy("activeAt", ntSortOrder).limit(limit)
                sessionRepo.find(where("user").eq(user), options).toList().toPersistedAgentSessions()
            } ?: emptyList() // if the session repo is null, return an empty list
        } ?: emptyList() // if the transaction fails, return an empty list

    override suspend fun listAllSessions() =
        txSuspend {
            db?.getRepository(NtAgentSession::class.java)?.let { sessionRepo ->
                sessionRepo.find().toList().toPersistedAgentSessions()
            } ?: emptyList() // if the session repo is null, return an empty list
        } ?: emptyList() // if the transaction fails, return an empty list

    /**
     * Sessions with a null id are dropped. Every other session costs two more queries, one for its
     * turns and one for its working set items, and a missing child repository yields an empty list
     * for that part.
     */
    private fun List<NtAgentSession>.toPersistedAgentSessions(): List<PersistedAgentSession> {
        val turnRepo = db?.getRepository(NtAgentTurn::class.java)
        val workingSetRepo = db?.getRepository(NtAgentWorkingSetItem::class.java)

        return mapNotNull { session ->
            val sessionId = session.id ?: return@mapNotNull null
            val turns = turnRepo?.find(where("sessionId").eq(sessionId))?.toList() ?: emptyList()
            val workingSetItems = workingSetRepo?.find(where("sessionId").eq(sessionId))?.toList() ?: emptyList()
            session.toPersistedAgentSession(turns, workingSetItems)
        }
    }

    /**
     * The block gets the entity through asPersistedAgentSession. update then writes the
     * NtAgentSession itself back, so only changes that reach that entity are saved.
     */
    override suspend fun updateSession(sessionId: String, block: (PersistedAgentSession) -> Unit) = update<String, NtAgentSession>(sessionId) {
        block(it.asPersistedAgentSession())
    }

    /**
     * Deletes in order: session, turns, then working set items. A null turn repository returns
     * early, so working set items stay in place.
     */
    override suspend fun deleteSession(sessionId: String) = txSuspend<Unit> {
        repo<NtAgentSession>()?.let { sessionRepo ->
            sessionRepo.remove(where("id").eq(sessionId))

            repo<NtAgentTurn>()?.let { turnRepo ->
                turnRepo.remove(where("sessionId").eq(sessionId))
            } ?: return@txSuspend // if the turn repo is null, stop here

            repo<NtAgentWorkingSetItem>()?.let { workingSetRepo ->
                workingSetRepo.remove(where("sessionId").eq(sessionId))
            }
        }
    }

    override suspend fun deleteAllSessions(user: String) = txSuspend<Unit> {
        // The ids are gathered before the sessions are removed, because afterwards the user filter
        // finds nothing to tie the child records to.
        repo<NtAgentSession>()?.let { sessionRepo ->
            val sessionIds = sessionRepo.find(where("user").eq(user)).mapNotNull { it.id }.toTypedArray()

            // delete sessions
            sessionRepo.remove(where("user").eq(user))

            // Skips the child deletes when the user had no sessions, so no empty in-filter is run.
            if (sessionIds.isNotEmpty()) {
                // delete turns
                repo<NtAgentTurn>()?.let { turnRepo ->
                    turnRepo.remove(where("sessionId").`in`(*sessionIds))
                } ?: return@txSuspend // if the turn repo is null, stop here

                // delete working set items
                repo<NtAgentWorkingSetItem>()?.let { workingSetRepo ->
                    workingSetRepo.remove(where("sessionId").`in`(*sessionIds))
                } ?: return@txSuspend // if the working set repo is null, stop here
            }
        }
    }

    /**
     * Matches on both turn id and session id, so a turn id under another session returns null.
     */
    override suspend fun getTurn(sessionId: String, turnId: String): PersistedAgentTurn? = txSuspend {
        db?.getRepository(NtAgentTurn::class.java)?.let { turnRepo ->
            val turn = turnRepo.find(where("id").eq(turnId).and(where("sessionId").eq(sessionId))).firstOrNull() ?: return@txSuspend null
            turn.asPersistedAgentTurn()
        }
    }

    override suspend fun createTurn(turn: PersistedAgentTurn) = txSuspend<Unit> {
        db?.getRepository(NtAgentTurn::class.java)?.insert(turn.toNtAgentTurn())
    }

    /**
     * Same double match as getTurn. The block sees the turn through asPersistedAgentTurn, and the
     * entity is written back after the block returns.
     */
    override suspend fun updateTurn(sessionId: String, turnId: String, block: (PersistedAgentTurn) -> Unit) = update<NtAgentTurn>(where("id").eq(turnId).and(where("sessionId").eq(sessionId))) {
        block(it.asPersistedAgentTurn())
    }

    override suspend fun deleteTurn(sessionId: String, turnId: String) = txSuspend<Unit> {
        db?.getRepository(NtAgentTurn::class.java)?.let { turnRepo ->
            turnRepo.remove(where("id").eq(turnId).and(where("sessionId").eq(sessionId)))
        }
    }

    override suspend fun getWorkingSetItem(sessionId: String, fileUrl: String): PersistedAgentWorkingSetItem? = txSuspend {
        db?.getRepository(NtAgentWorkingSetItem::class.java)?.let { workingSetRepo ->
            val item = workingSetRepo.find(where("sessionId").eq(sessionId).and(where("fileUrl").eq(fileUrl))).firstOrNull() ?: return@txSuspend null
            item.toPersistedAgentWorkingSetItem()
        }
    }

    override suspend fun createWorkingSetItem(sessionId: String, item: PersistedAgentWorkingSetItem) = txSuspend<Unit> {
        db?.getRepository(NtAgentWorkingSetItem::class.java)?.insert(item.toNtAgentWorkingSetItem(sessionId))
    }

    /**
     * Only the state field changes. It is stored serialized, and a sessionId and fileUrl pair that
     * matches nothing leaves the database unchanged.
     */
    override suspend fun updateWorkingSetItem(sessionId: String, fileUrl: String, itemState: PersistedAgentWorkingSetItemState) = update<NtAgentWorkingSetItem>(where("sessionId").eq(sessionId).and(where("fileUrl").eq(fileUrl))) {
        it.state = itemState.serializeAgentWorkingSetItemState()
    }

    override suspend fun deleteWorkingSetItem(sessionId: String, fileUrl: String) = txSuspend<Unit> {
        db?.getRepository(NtAgentWorkingSetItem::class.java)?.let { workingSetRepo ->
            workingSetRepo.remove(where("sessionId").eq(sessionId).and(where("fileUrl").eq(fileUrl)))
        }
    }

    override fun dispose() {
        // Reading db here runs initDb if no operation has touched it yet. Shutting down the
        // executor afterwards lets tasks already queued finish, but new submissions are rejected.
        if (db?.isClosed == false) {
            db?.close()
        }
        executorService.shutdown()
    }
}
