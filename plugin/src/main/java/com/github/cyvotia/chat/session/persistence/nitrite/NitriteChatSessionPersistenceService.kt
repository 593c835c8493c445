/*
 * Stores a project's Copilot chat sessions, their turns and the selected model per scope in an
 * embedded Nitrite database kept in a single MVStore file. The database opens lazily on first use
 * through getDb and initDb, and dispose closes it. When it cannot be opened, every method does
 * nothing or returns null or an empty result. Sessions and turns live in separate repositories,
 * linked by each turn's sessionId field. Multi-step writes run inside tx, and listing and bulk
 * deletion only see sessions whose user field matches the current user's name.
 */
package com.github.cyvotia.chat.session.persistence.nitrite

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.chat.session.persistence.PersistedChatSession
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource
import com.github.cyvotia.chat.session.persistence.PersistedTurn
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.github.cyvotia.chat.session.persistence.nitrite.entity.NtChatSession
import com.github.cyvotia.chat.session.persistence.nitrite.entity.NtChatSessionName
import com.github.cyvotia.chat.session.persistence.nitrite.entity.NtChatSessionWithTurn
import com.github.cyvotia.chat.session.persistence.nitrite.entity.NtReference
import com.github.cyvotia.chat.session.persistence.nitrite.entity.NtSelectedModel
import com.github.cyvotia.chat.session.persistence.nitrite.entity.NtTurn
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toNtChatSession
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toNtTurn
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toPersistedChatSession
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toPersistedTurn
import com.github.cyvotia.persistence.PersistencePathService
import com.github.cyvotia.platform.utils.isDebugModeEnabled
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.toCanonicalPath
import com.intellij.util.application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant

import org.dizitart.kno2.KNO2JacksonMapper
import org.dizitart.no2.Nitrite
import org.dizitart.no2.collection.FindOptions
import org.dizitart.no2.common.Lookup
import org.dizitart.no2.common.module.NitriteModule
import org.dizitart.no2.filters.FluentFilter
import org.dizitart.no2.mvstore.MVStoreModule
import org.dizitart.no2.transaction.Transaction

/**
 * Registered as a project-level service, so each project has its own instance; the platform calls
 * dispose when that instance is released.
 */
@Service(Service.Level.PROJECT)
internal class NitriteChatSessionPersistenceService(
    val project: Project,
    private val coroutineScope: CoroutineScope
) : ChatSessionPersistenceService, Disposable {

    /**
     * File name resolved inside the project's "chat-sessions" persistence directory.
     */
    private val dbName = "copilot-chat-nitrite.db"
    /**
     * Null until initDb succeeds. It stays null after a failure, so every later getDb call tries
     * to open the file again.
     */
    private var dbInstance: Nitrite? = null

    /**
     * Read on every access, so filters use whoever is signed in at call time; it is null when
     * there is no current user.
     */
    private val currentUser: String?
        get() = CopilotPluginService.getInstance(project).currentUser?.name

    /**
     * Synchronized so that threads racing on first use open the file only once; the ones that wait
     * see the cached instance and return it.
     */
    @Synchronized
    private fun initDb(): Nitrite? {
        if (dbInstance != null) {
            return dbInstance
        }

        try {
            // runBlocking blocks the caller until the suspending path lookup finishes, using this
            // service's scope context. A null path is turned into an exception so it takes the
            // same logging path as other failures.
            val persistencePath = runBlocking(coroutineScope.coroutineContext) {
                with(project.service<PersistencePathService>()) { project.persistencePath("chat-sessions") }
            } ?: throw RuntimeException("failed to get persistence path")

            val dbFilePath = persistencePath.resolve(dbName)

            val module = MVStoreModule.withConfig()
                .filePath(dbFilePath.toCanonicalPath())
                .build()

            dbInstance = Nitrite.builder()
                .loadModule(module)
                .loadModule(NitriteModule.module(KNO2JacksonMapper(NtReference.jacksonModule)))
                .openOrCreate()

            return dbInstance
        } catch (e: Exception) {
            // Outside unit tests and debug mode the failure is only logged, and callers get null
            // and degrade to no-ops.
            thisLogger().error("Failed to initialize Nitrite database", e)
            throwIfDebugModeEnabled(e)
            return null
        }
    }

    /**
     * The lock in initDb is only taken while no instance is cached.
     */
    private fun getDb(): Nitrite? = dbInstance ?: initDb()

    // Errors are only propagated in unit tests and debug mode
    private fun throwIfDebugModeEnabled(t: Throwable) {
        if (application.isUnitTestMode || isDebugModeEnabled()) {
            throw t
        }
    }

    /**
     * If no database is available, block never runs. The transaction commits after block returns.
     * Any exception rolls it back and is logged, and it is rethrown only in unit tests or debug
     * mode, so production callers never see it.
     */
    private fun tx(block: Transaction.() -> Unit) {
        getDb()?.let { db ->
            db.createSession().use { session ->
                session.beginTransaction().use { transaction ->
                    try {
                        transaction.block()
                        transaction.commit()
                    } catch (e: Exception) {
                        transaction.rollback()
                        thisLogger().warn("transaction failed with exception", e)
                        if (application.isUnitTestMode || isDebugModeEnabled()) {
                            throw e
                        }
                    }
                }
            }
        }
    }

    /**
     * The reified T selects the repository. A missing repository or an unknown id ends the block
     * silently, so updating a nonexistent entity is a no-op. Otherwise block mutates the loaded
     * entity and repo.update writes it back.
     */
    private inline fun <I, reified T : Any> update(id: I, noinline block: (T) -> Unit) {
        tx {
            val repo = getRepository(T::class.java) ?: return@tx
            val entity = repo.getById(id) ?: return@tx
            block(entity)
            repo.update(entity)
        }
    }

    private fun updateSession(sessionId: String, block: (NtChatSession) -> Unit) {
        update(sessionId, block)
    }

    override fun updateActiveAt(sessionId: String, activeAt: Instant) {
        // Instants are stored as epoch milliseconds; an instant one second after the epoch is
        // stored as 1000.
        updateSession(sessionId) { it.activeAt = activeAt.toEpochMilliseconds() }
    }

    override fun updateModifiedAt(sessionId: String, modifiedAt: Instant) {
        updateSession(sessionId) {
            it.modifiedAt = modifiedAt.toEpochMilliseconds()
        }
    }

    private fun updateTurn(turnId: String, block: (NtTurn) -> Unit) {
        update(turnId, block)
    }

    override fun updateRating(turnId: String, rating: Int) {
        updateTurn(turnId) { it.rating = rating }
    }

    override fun updateInput(sessionId: String, input: String?) {
        // A null input is stored as is, which clears any saved draft.
        updateSession(sessionId) { it.input = input }
    }

    override fun renameSession(sessionId: String, newName: String, source: PersistedChatSessionNameSource) {
        updateSession(sessionId) {
            // The name is stored together with the source's value, so readers can tell how the
            // name was set.
            it.name = NtChatSessionName(newName, source.value)
        }
    }

    /**
     * Removes the session document and then every turn whose sessionId matches, so no orphaned
     * turns are left.
     */
    override fun deleteSession(sessionId: String) {
        tx {
            getRepository(NtChatSession::class.java)?.remove(
                FluentFilter.where("id").eq(sessionId)
            )
            getRepository(NtTurn::class.java)?.remove(
                FluentFilter.where("sessionId").eq(sessionId)
            )
        }
    }

    /**
     * Ids are collected before the sessions are removed, because after removal they could no
     * longer be looked up to delete the matching turns. Only the current user's sessions and their
     * turns are deleted.
     */
    override fun deleteAllSessions() {
        tx {
            val sessionRepo = getRepository(NtChatSession::class.java)
            val sessionIds = sessionRepo?.find(
                FluentFilter.where("user").eq(currentUser)
            )?.map { it.id } ?: emptyList()
            sessionRepo?.remove(FluentFilter.where("user").eq(currentUser))
            getRepository(NtTurn::class.java)?.remove(
                FluentFilter.where("sessionId").`in`(*sessionIds.toTypedArray())
            )
        }
    }

    override fun persistSession(session: PersistedChatSession) {
        tx {
            // The session document is inserted first, then each of its turns as a separate NtTurn
            // document.
            getRepository(NtChatSession::class.java)?.apply {
                insert(session.toNtChatSession())
                getRepository(NtTurn::class.java)?.apply {
                    session.turns.forEach {
                        insert(it.toNtTurn())
                    }
                }
            }
        }
    }

    override fun updateSelectedModel(scope: ModelScope, model: String) {
        tx {
            // Passing true makes update insert the document when no match exists, so one call both
            // creates and replaces a scope's model.
            getRepository(NtSelectedModel::class.java)?.update(
                NtSelectedModel(scope.toString(), model), true
            )
        }
    }

    /**
     * The scope is matched by its toString form; if several documents match, the first one found
     * wins.
     */
    override fun getSelectedModel(scope: ModelScope): String? {
        return getDb()?.getRepository(NtSelectedModel::class.java)
            ?.find(FluentFilter.where("scope").eq(scope.toString()))
            ?.firstOrNull()?.modelName
    }

    /**
     * Entries with a null or unknown scope or a null model name are skipped. Scopes are stored in
     * their toString form, so they are matched back by that form.
     */
    override fun getAllSelectedModels(): Map<ModelScope, String> {
        return getDb()?.getRepository(NtSelectedModel::class.java)?.find()?.mapNotNull { model ->
            (ModelScope.entries.firstOrNull { it.toString() == model.scope } ?: return@mapNotNull null) to
                (model.modelName ?: return@mapNotNull null)
        }?.toMap() ?: mapOf()
    }

    /**
     * Returns null when the session id is unknown; a session without turns gets an empty list.
     */
    override fun getSession(sessionId: String): PersistedChatSession? {
        val session = getDb()?.getRepository(NtChatSession::class.java)
            ?.getById(sessionId) ?: return null
        val turns = getDb()?.getRepository(NtTurn::class.java)
            ?.find(FluentFilter.where("sessionId").eq(sessionId))?.toList() ?: emptyList()
        return session.toPersistedChatSession(turns)
    }

    /**
     * Sessions are sorted by activeAt and filtered by user before the limit is applied; a null
     * limit becomes Int.MAX_VALUE, meaning no limit. For example, DESCENDING with limit 1 returns
     * only the most recently active session.
     */
    override fun getSessions(sortOrder: SortOrder, limit: Int?): List<PersistedChatSession> {
        return getDb()?.getRepository(NtChatSession::class.java)?.let { sessionRepo ->
            val options = FindOptions.orderBy(
                "activeAt",
                when (sortOrder) {
                    SortOrder.ASCENDING -> org.dizitart.no2.common.SortOrder.Ascending
                    SortOrder.DESCENDING -> org.dizitart.no2.common.SortOrder.Descending
                }
            ).limit(limit ?: Int.MAX_VALUE)
            val sessions = sessionRepo.find(
                FluentFilter.where("user").eq(currentUser), options
            )
            // Every turn is loaded. The Lookup then attaches to each session the turns whose
            // sessionId equals the session's id, collecting them into NtChatSessionWithTurn.turns.
            val turns = getDb()?.getRepository(NtTurn::class.java)?.find()
            sessions.join(
                turns, Lookup().apply {
                    localField = "id"
                    foreignField = "sessionId"
                    targetField = "turns"
                }, NtChatSessionWithTurn::class.java
            ).mapNotNull {
                it.toPersistedChatSession(it.turns)
            }
        } ?: emptyList()
    }

    override fun getTurn(turnId: String): PersistedTurn? =
        getDb()?.getRepository(NtTurn::class.java)?.getById(turnId)?.toPersistedTurn()

    /**
     * Runs outside tx, so a failing insert is neither rolled back nor logged here.
     */
    override fun persistTurn(turn: PersistedTurn) {
        getDb()?.getRepository(NtTurn::class.java)?.apply {
            insert(turn.toNtTurn())
        }
    }

    /**
     * Hard delete: the turn document is removed, unlike softDeleteTurn, which keeps it.
     */
    override fun deleteTurn(turnId: String) {
        getDb()?.getRepository(NtTurn::class.java)?.remove(
            FluentFilter.where("id").eq(turnId)
        )
    }

    /**
     * The turn document is kept and only stamped with deletedAt in epoch milliseconds.
     */
    override fun softDeleteTurn(sessionId: String, turnId: String, deletedAt: Instant) {
        updateTurn(turnId) {
            it.deletedAt = deletedAt.toEpochMilliseconds()
        }
    }

    /**
     * Closes the database only if it was opened and is still open; dbInstance keeps its reference
     * afterwards.
     */
    override fun dispose() {
        dbInstance?.let {
            if (!it.isClosed) {
                it.close()
            }
        }
    }
}
