/*
 * Stores edit sessions, their turns and their working-set items for one project in an embedded
 * Nitrite database backed by an MVStore file. Records are converted to and from the persisted
 * model types through the Nt entity conversions. The database is opened lazily on first use. If
 * opening fails, it stays null and every operation does nothing, returning null or an empty list.
 * Public operations go through tx, which wraps the work in a transaction and turns a failure into
 * a rollback and a null result. Turns and working-set items link to their session only through a
 * sessionId field, so session reads and deletes query the three repositories separately by that
 * id.
 */
package com.github.cyvotia.agent.edit.session.persistence.nitrite

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.edit.session.persistence.AbstractEditSessionPersistenceService
import com.github.cyvotia.agent.edit.session.persistence.PersistedEditSession
import com.github.cyvotia.agent.edit.session.persistence.PersistedEditTurn
import com.github.cyvotia.agent.edit.session.persistence.PersistedWorkingSetItem
import com.github.cyvotia.agent.edit.session.persistence.PersistedWorkingSetItemState
import com.github.cyvotia.agent.edit.session.persistence.serializeWorkingSetItemState
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.NtEditSession
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.NtEditSessionName
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.NtEditTurn
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.NtWorkingSetItem
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.toNtEditSession
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.toNtEditTurn
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.toNtWorkingSetItem
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.toPersistedEditSession
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.toPersistedEditTurn
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.toPersistedWorkingSetItem
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.github.cyvotia.chat.session.persistence.isAscending
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.isDebugModeEnabled
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.NioPathUtil
import com.intellij.util.application
import kotlinx.datetime.Instant
import org.dizitart.kno2.KNO2JacksonMapper
import org.dizitart.no2.Nitrite
import org.dizitart.no2.collection.FindOptions
import org.dizitart.no2.common.SortOrder.Ascending
import org.dizitart.no2.common.SortOrder.Descending
import org.dizitart.no2.common.module.NitriteModule
import org.dizitart.no2.filters.Filter
import org.dizitart.no2.filters.FluentFilter.where
import org.dizitart.no2.mvstore.MVStoreModule

/**
 * Registered as a project-level IntelliJ service, so each project gets its own instance and its
 * own database file.
 */
@Service(Service.Level.PROJECT)
internal class NitriteEditSessionPersistenceService(private val project: Project) :
    AbstractEditSessionPersistenceService() {
    companion object {
        /**
         * The getter builds a new logger on every read; log below reads it once and keeps that
         * instance.
         */
        private val DEFAULT_LOGGER: GitHubLogger
            get() = GitHubLogger(NitriteEditSessionPersistenceService::class.java)
    }

    private val log = DEFAULT_LOGGER


    private val dbName = "copilot-edit-sessions-nitrite.db"

    /**
     * Reading db runs this initializer on first access. If it throws, Kotlin's lazy runs it again
     * on the next access. If it returns null, that null is kept for the life of the service.
     */
    private val db: Nitrite? by lazy {
        runCatching {
            // A missing persistence path is thrown inside runCatching, so it is handled like any
            // other open failure.
            val persistencePath = project.persistencePath(true) ?: throw RuntimeException("failed to get persistence path")
            // The database file is resolved under the project's persistence path and turned into a
            // canonical path string before the store is built.
            val store = MVStoreModule.withConfig()
                .filePath(NioPathUtil.toCanonicalPath(persistencePath.resolve(dbName)))
                .build()

            // Registers a Jackson-based Kotlin mapper so repositories can convert the Nt entity
            // classes to documents.
            val module = NitriteModule.module(
                KNO2JacksonMapper()
            )

            Nitrite.builder()
                .loadModule(store)
                .loadModule(module)
                .openOrCreate()
        }.onFailure { error ->
            log.info("failed to initialize nitrite store with exception: $error")
            // In unit-test or debug mode the error escapes the lazy initializer. Otherwise it is
            // only logged, and getOrNull leaves db null.
            error.throwIfDebugModeEnabled()
        }.getOrNull()
    }

    private fun Throwable.throwIfDebugModeEnabled() {
        // Rethrowing is limited to tests and debug runs so failures surface there, while normal
        // use only logs them.
        if (application.isUnitTestMode || isDebugModeEnabled()) {
            throw this
        }
    }

    // Applies block to every entity matching the filter and writes it back.
    private inline fun <reified T : Any> update(filter: Filter, noinline block: (T) -> Unit) {
        tx<Unit> {
            db?.getRepository(T::class.java)?.let { repo ->
                repo.find(filter)?.forEach { obj ->
                    block(obj)
                    // Writing each mutated object back is what makes the change durable. Without
                    // it, block would only change the in-memory copy.
                    repo.update(obj)
                }
            }
        }
    }

    // Applies block to the entity with the given id, if present, and writes it back.
    private inline fun <I, reified T : Any> update(id: I, noinline block: (T) -> Unit) {
        tx<Unit> {
            db?.getRepository(T::class.java)?.let repo@{ repo ->
                val item = repo.getById(id) ?: return@repo

                // A missing id returns from the repo label above, so neither block nor a write
                // runs for unknown ids.
                block(item)
                repo.update(item)
            }
        }
    }

    // Runs block inside a transaction; rolls back and returns null on failure.
    private fun <T> tx(block: () -> T): T? = db?.run {
        // The session and the transaction are both closed by use, even when block throws.
        createSession().use { session ->
            session.beginTransaction().use { transaction ->
                try {
                    val result = block()
                    transaction.commit()
                    result
                } catch (e: Exception) {
                    // Only Exception is caught here. Errors bypass the rollback and propagate to
                    // the caller.
                    transaction.rollback()
                    log.warn("Transaction failed with exception", e)
                    e.throwIfDebugModeEnabled()
                    // A null result can mean the block returned null or that it failed. Callers
                    // treat both cases the same way.
                    null
                }
            }
        }
    }

    override fun createSession(session: PersistedEditSession) {
        tx<Unit> {
            db?.getRepository(NtEditSession::class.java)?.run {
                insert(session.toNtEditSession())
            }
        }
    }

    override fun getSession(sessionId: String): PersistedEditSession? = tx {
        db?.run {
            // Each return@run null makes the whole lookup null, whether the session is missing or
            // a repository is unavailable.
            val session = getRepository(NtEditSession::class.java)?.getById(sessionId) ?: return@run null
            val turns = getRepository(NtEditTurn::class.java)?.find(where("sessionId").eq(sessionId))?.toList() ?: return@run null
            val workingSet = getRepository(NtWorkingSetItem::class.java)?.find(where("sessionId").eq(sessionId))?.toList() ?: return@run null

            session.toPersistedEditSession(turns, workingSet)
        }
    }

    override fun listSessions(
        user: String,
        sortOrder: SortOrder,
        limit: Int?,
    ): List<PersistedEditSession> = tx {
        // The tx result is null when the store is missing or the query fails, and the caller falls
        // back to an empty list.
        db?.run {
            val repository = getRepository(NtEditSession::class.java) ?: return@run null

            repository
                .find(
                    where("user").eq(user),
                    FindOptions.orderBy(
                        "activeAt",
                        if (sortOrder.isAscending) Ascending
                        else Descending,
                    )
                        .apply {
                            // A null limit leaves the query unbounded. Otherwise at most limit
                            // sessions are returned, after ordering by activeAt.
                            if (limit != null) limit(limit)
                        }
                )
                ?.toList()
                ?.toPersistedEditSessions()
        }
    } ?: emptyList()

    override fun listAllSessions(): List<PersistedEditSession> = tx {
        db?.getRepository(NtEditSession::class.java)
            ?.find()
            ?.toList()
            ?.toPersistedEditSessions()
    } ?: emptyList()

    private fun List<NtEditSession>.toPersistedEditSessions(): List<PersistedEditSession> {
        val turnRepo = db?.getRepository(NtEditTurn::class.java)
        val workingSetRepo = db?.getRepository(NtWorkingSetItem::class.java)
        // Sessions without an id are dropped. An unavailable turn or working-set repository yields
        // empty lists rather than dropping the session.
        return mapNotNull { session ->
            val id = session.id ?: return@mapNotNull null
            val turns = turnRepo?.find(where("sessionId").eq(id))?.toList() ?: emptyList()
            val workingSet = workingSetRepo?.find(where("sessionId").eq(id))?.toList() ?: emptyList()
            session.toPersistedEditSession(turns, workingSet)
        }
    }

    /**
     * Timestamps are stored as epoch milliseconds; for example, an Instant one second after the
     * epoch is stored as 1000.
     */
    override fun updateActiveAt(sessionId: String, activeAt: Instant) = update<String, NtEditSession>(sessionId) { session ->
        session.activeAt = activeAt.toEpochMilliseconds()
    }

    override fun updateModifiedAt(sessionId: String, modifiedAt: Instant) = update<String, NtEditSession>(sessionId) { session ->
        session.modifiedAt = modifiedAt.toEpochMilliseconds()
    }

    override fun updateInput(sessionId: String, input: String?) = update<String, NtEditSession>(sessionId) { session ->
        session.input = input
    }

    /**
     * The name and the value of its source are stored together in one NtEditSessionName, replacing
     * any previous name.
     */
    override fun renameSession(
        sessionId: String,
        newName: String,
        source: PersistedChatSessionNameSource,
    ) = update<String, NtEditSession>(sessionId) { session ->
        session.name = NtEditSessionName(newName, source.value)
    }

    /**
     * Removes the session record, then its turns, then its working-set items, all in one
     * transaction. Each later removal runs only when the repository enclosing it was obtained.
     */
    override fun deleteSession(sessionId: String) {
        tx<Unit> {
            db?.run {
                getRepository(NtEditSession::class.java)?.run {
                    remove(where("id").eq(sessionId))
                    getRepository(NtEditTurn::class.java)?.run {
                        remove(where("sessionId").eq(sessionId))
                        getRepository(NtWorkingSetItem::class.java)?.remove(where("sessionId").eq(sessionId))
                    }
                }
            }
        }
    }

    override fun deleteAllSessions() {
        tx<Unit> {
            db?.run {
                getRepository(NtEditSession::class.java)?.run {
                    // Only sessions of the current user are collected. When there is no current
                    // user, the filter compares user with null.
                    val ids = find(where("user").eq(CopilotPluginService.getInstance(project).currentUser?.name))
                        .map { it.id }
                        .toTypedArray()

                    // The collected ids are spread into an in filter, so turns and working-set
                    // items of those sessions go in the same transaction.
                    remove(where("id").`in`(*ids))

                    getRepository(NtEditTurn::class.java)?.run {
                        remove(where("sessionId").`in`(*ids))
                    }
                    getRepository(NtWorkingSetItem::class.java)?.run {
                        remove(where("sessionId").`in`(*ids))
                    }
                }
            }
        }
    }

    /**
     * Inserts a new turn entity. The turn is linked to a session through the sessionId its
     * conversion sets.
     */
    override fun createTurn(turn: PersistedEditTurn) {
        tx<Unit> {
            db?.getRepository(NtEditTurn::class.java)?.run {
                insert(turn.toNtEditTurn())
            }
        }
    }

    /**
     * Both turnId and sessionId must match, so a turn id used under another session is never
     * returned. The first match wins.
     */
    override fun getTurn(sessionId: String, turnId: String): PersistedEditTurn? = tx {
        db?.getRepository(NtEditTurn::class.java)
            ?.find(where("id").eq(turnId).and(where("sessionId").eq(sessionId)))
            ?.firstOrNull()
            ?.toPersistedEditTurn()
    }

    override fun updateRating(sessionId: String, turnId: String, rating: Int) {
        // Every turn matching both ids gets the new rating and is written back.
        update<NtEditTurn>(
            where("id").eq(turnId).and(where("sessionId").eq(sessionId))
        ) { it.rating = rating }
    }

    /**
     * A soft delete only records deletedAt in epoch milliseconds. The turn stays stored and
     * restoreTurn can clear it again.
     */
    override fun softDeleteTurn(sessionId: String, turnId: String, deletedAt: Instant) {
        update<NtEditTurn>(
            where("id").eq(turnId).and(where("sessionId").eq(sessionId))
        ) { it.deletedAt = deletedAt.toEpochMilliseconds() }
    }

    override fun restoreTurn(sessionId: String, turnId: String) {
        update<NtEditTurn>(
            where("id").eq(turnId).and(where("sessionId").eq(sessionId))
        ) { it.deletedAt = null }
    }

    /**
     * Unlike softDeleteTurn, this removes the turn record itself.
     */
    override fun deleteTurn(sessionId: String, turnId: String) {
        tx<Unit> {
            db?.getRepository(NtEditTurn::class.java)
                ?.remove(where("id").eq(turnId).and(where("sessionId").eq(sessionId)))
        }
    }

    /**
     * The sessionId is passed into the conversion. Later lookups find the item by sessionId
     * together with its file.
     */
    override fun createWorkingSetItem(sessionId: String, item: PersistedWorkingSetItem) {
        tx<Unit> {
            db?.getRepository(NtWorkingSetItem::class.java)?.run {
                insert(item.toNtWorkingSetItem(sessionId))
            }
        }
    }

    override fun getWorkingSetItem(sessionId: String, file: String): PersistedWorkingSetItem? = tx {
        db?.getRepository(NtWorkingSetItem::class.java)
            ?.find(where("sessionId").eq(sessionId).and(where("file").eq(file)))
            ?.firstOrNull()
            ?.toPersistedWorkingSetItem()
    }

    override fun updateWorkingSetItem(
        sessionId: String,
        file: String,
        itemState: PersistedWorkingSetItemState,
    ) {
        // The new state is stored in serialized form, replacing the previous state of every item
        // matching the session and file.
        update<NtWorkingSetItem>(
            where("sessionId").eq(sessionId).and(where("file").eq(file))
        ) { it.state = itemState.serializeWorkingSetItemState() }
    }

    override fun deleteWorkingSetItem(sessionId: String, file: String) {
        tx<Unit> {
            db?.getRepository(NtWorkingSetItem::class.java)
                ?.remove(where("sessionId").eq(sessionId).and(where("file").eq(file)))
        }
    }

    /**
     * Closes the store only when it is not already closed. A null db, left by a failed open, makes
     * this a no-op.
     */
    override fun dispose() {
        db?.run {
            if (!isClosed) close()
        }
    }
}
