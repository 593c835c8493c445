/*
 * Stores chat sessions, their turns and the chosen model for each ModelScope in an embedded
 * Nitrite database for one IntelliJ project. The database file lives under the project's
 * persistence path, is opened when the service is built and is closed in dispose. Most writes run
 * through tx, which wraps them in a Nitrite session transaction, while persistTurn, deleteTurn and
 * every read use the database directly. Sessions and turns are kept in separate repositories
 * linked by the turn's sessionId, and getSession and getSessions join them back together.
 */
package com.github.cyvotia.chat.session.persistence.nitrite

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.chat.session.persistence.PersistedChatSession
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource
import com.github.cyvotia.chat.session.persistence.PersistedTurn
import com.github.cyvotia.chat.session.persistence.Project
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
import com.github.cyvotia.platform.utils.isDebugModeEnabled
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project as IntelliJProject
import com.intellij.openapi.util.io.toCanonicalPath
import com.intellij.util.application

import kotlinx.datetime.Instant

import org.dizitart.kno2.KNO2JacksonMapper
import org.dizitart.no2.Nitrite
import org.dizitart.no2.collection.FindOptions
import org.dizitart.no2.common.Lookup
import org.dizitart.no2.common.module.NitriteModule
import org.dizitart.no2.filters.FluentFilter.where
import org.dizitart.no2.mvstore.MVStoreModule
import org.dizitart.no2.transaction.Transaction

/**
 * IntelliJ creates one instance per project, so each project opens its own database file.
 */
@Service(Service.Level.PROJECT)
class NitriteChatSessionPersistenceService(
    private val project: IntelliJProject
) : ChatSessionPersistenceService, Disposable {
    private val dbName = "copilot-chat-nitrite.db"
    /**
     * Stays null if the database is not open; every public method then does nothing, or returns
     * null or an empty result.
     */
    private var db: Nitrite? = null

    init {
        this.openDb()
    }

    private fun getCurrentUser(): String? = CopilotPluginService.getInstance(project).currentUser?.name

    /**
     * Any earlier handle is closed before a new one is assigned. A missing persistence path
     * throws, and because init calls this method, the service itself then fails to construct.
     */
    private fun openDb() {
        // make sure to close db if it exists
        if (db != null) {
            db!!.close()
        }

        val persistencePath =
            Project(project).persistencePath(true)
                ?: throw RuntimeException("failed to get persistence path")

        // The MVStore file path is the persistence directory resolved with dbName, written in
        // canonical form.
        val storeModule = MVStoreModule.withConfig()
            .filePath(persistencePath.resolve(dbName).toCanonicalPath())
            .build()

        // Entities are mapped through Jackson, with NtReference.jacksonModule added to the mapper.
        db = Nitrite
            .builder()
            .loadModule(storeModule)
            .loadModule(NitriteModule.module(KNO2JacksonMapper(NtReference.jacksonModule)))
            .openOrCreate()
    }

    /**
     * The commit runs only if the block returns normally. On any exception the transaction is
     * rolled back and a warning is logged. The exception is rethrown only in unit-test or debug
     * mode, so in normal runs callers never see the failure.
     */
    private fun tx(block: Transaction.() -> Unit) {
        val nitrite = db ?: return

        nitrite.createSession().use { session ->
            session.beginTransaction().use { tx ->
                try {
                    tx.block()
                    tx.commit()
                } catch (e: Exception) {
                    tx.rollback()
                    Logger.getInstance(NitriteChatSessionPersistenceService::class.java).warn("transaction failed with exception", e)

                    if (application.isUnitTestMode || isDebugModeEnabled())  {
                        throw e
                    }
                }
            }
        }
    }

    /**
     * The reified T picks the repository. If the repository or the entity with this id is missing,
     * nothing is written, so this never inserts. The block mutates the loaded entity, and update
     * writes it back inside the same transaction.
     */
    private inline fun <I, reified T> update(id: I, crossinline block: (T) -> Unit) {
        tx {
            val repository = getRepository(T::class.java) ?: return@tx
            val target = repository.getById(id) ?: return@tx
            block(target)
            repository.update(target)
        }
    }

    /**
     * Fixes T to NtChatSession, so sessionId is looked up as a session's id.
     */
    private inline fun updateSession(sessionId: String, crossinline block: (NtChatSession) -> Unit) {
        update(sessionId, block)
    }

    override fun updateActiveAt(sessionId: String, activeAt: Instant) =
        updateSession(sessionId) { it.activeAt = activeAt.toEpochMilliseconds() }

    override fun updateModifiedAt(sessionId: String, modifiedAt: Instant) =
        updateSession(sessionId) { it.modifiedAt = modifiedAt.toEpochMilliseconds() }

    /**
     * Fixes T to NtTurn, so turnId is looked up as a turn's id.
     */
    private inline fun updateTurn(turnId: String, crossinline block: (NtTurn) -> Unit) {
        update(turnId, block)
    }

    override fun updateRating(turnId: String, rating: Int) =
        updateTurn(turnId) { it.rating = rating }

    override fun updateInput(sessionId: String, input: String?) =
        updateSession(sessionId) { it.input = input }

    /**
     * The name is stored together with the source's value, so a reader can tell how the name was
     * set.
     */
    override fun renameSession(sessionId: String, newName: String, source: PersistedChatSessionNameSource) =
        updateSession(sessionId) { it.name = NtChatSessionName(name = newName, source = source.value) }

    /**
     * The session and all turns whose sessionId matches are removed in one transaction, so a
     * failure rolls back both removals.
     */
    override fun deleteSession(sessionId: String) = tx {
        getRepository(NtChatSession::class.java)?.remove(
            where(
                "id"
            ).eq(sessionId)
        )
        getRepository(NtTurn::class.java)?.remove(
            where(
                "sessionId"
            ).eq(sessionId)
        )
    }

    /**
     * The ids are collected before the sessions are removed, because the same query would match
     * nothing afterwards. Only the current user's sessions and their turns are deleted, and other
     * users' data stays.
     */
    override fun deleteAllSessions() = tx {
        val sessionIdsToDelete =
            getRepository(NtChatSession::class.java)?.let { repo ->
                repo.find(where("user").eq(getCurrentUser())).map { o -> o.id }
            } ?: emptyList()

        getRepository(NtChatSession::class.java)?.remove(where("user").eq(getCurrentUser()))

        getRepository(NtTurn::class.java)
            ?.remove(where("sessionId").`in`(*sessionIdsToDelete.toTypedArray()))
    }

    /**
     * The session and each of its turns are inserted in one transaction. If any insert throws,
     * none of them stay stored.
     */
    override fun persistSession(session: PersistedChatSession) = tx {
        getRepository(NtChatSession::class.java)?.let { repo ->
            repo.insert(session.toNtChatSession())

            getRepository(NtTurn::class.java)?.let { turnRepo ->
                for (turn in session.turns) {
                    turnRepo.insert(turn.toNtTurn())
                }
            }
        }
    }

    /**
     * The boolean argument makes this an upsert keyed by scope.toString(), so the first call
     * inserts and later calls replace the model.
     */
    override fun updateSelectedModel(scope: ModelScope, model: String) =
        tx {
            getRepository(NtSelectedModel::class.java)?.let { repo ->
                repo.update(NtSelectedModel(scope.toString(), model), true)
            }
        }

    /**
     * Reads outside any transaction and takes the first document whose scope matches.
     */
    override fun getSelectedModel(scope: ModelScope): String? {
        val nitrite = db ?: return null

        return nitrite.getRepository(NtSelectedModel::class.java)?.let { repo ->
            repo.find(where("scope").eq(scope.toString())).firstOrNull()?.modelName
        }
    }

    /**
     * Documents with a null scope or a null model name are skipped by mapNotNull. Each stored
     * scope string is turned back into a ModelScope with valueOf.
     */
    override fun getAllSelectedModels(): Map<ModelScope, String> {
        val nitrite = db ?: return mapOf()

        return nitrite
            .getRepository(NtSelectedModel::class.java)
            ?.let { repo ->
                repo.find().mapNotNull {
                    it.scope?.let { scope ->
                        val modelScope = ModelScope.valueOf(scope)
                        it.modelName?.let { modelName -> modelScope to modelName }
                    }
                }
            }
            ?.toMap()
            ?: mapOf()
    }

    /**
     * Returns null if no session has this id. Otherwise every turn whose sessionId matches is
     * attached, in the order the repository returns them.
     */
    override fun getSession(sessionId: String): PersistedChatSession? {
        val nitrite = db ?: return null

        return nitrite.getRepository(NtChatSession::class.java)?.let { sessionRepo ->
            sessionRepo.getById(sessionId)?.let { session ->
                val turnRepo = db?.getRepository(NtTurn::class.java)
                val retrievedTurns =
                    turnRepo?.run { find(where("sessionId").eq(sessionId)).toList() } ?: emptyList()

                session.toPersistedChatSession(retrievedTurns)
            }
        }
    }

    /**
     * Only the current user's sessions are returned, sorted by activeAt. A null limit becomes
     * Int.MAX_VALUE, which means no limit; for example, DESCENDING with limit 5 yields the five
     * most recently active sessions.
     */
    override fun getSessions(sortOrder: SortOrder, limit: Int?): List<PersistedChatSession> {
        var joinedSessions: Iterable<NtChatSessionWithTurn> = listOf()

        db?.getRepository(NtChatSession::class.java)?.let { sessionRepo ->

            // map to Nitrite's sort order
            val direction = when (sortOrder) {
                SortOrder.ASCENDING -> org.dizitart.no2.common.SortOrder.Ascending
                SortOrder.DESCENDING -> org.dizitart.no2.common.SortOrder.Descending
            }
            val findOptions = FindOptions.orderBy("activeAt", direction)
                .limit(limit ?: Int.MAX_VALUE)
            val sessions = sessionRepo.find(where("user").eq(getCurrentUser()), findOptions)

            // All turns are loaded. The lookup puts each turn whose sessionId equals a session's
            // id into that session's turns field on NtChatSessionWithTurn.
            val turns = db?.getRepository(NtTurn::class.java)?.find()
            val lookup = Lookup().apply { localField = "id"; foreignField = "sessionId"; targetField = "turns" }

            // join turns onto their sessions
            joinedSessions = sessions.join(turns, lookup, NtChatSessionWithTurn::class.java)
        }

        // mapNotNull drops any joined session whose conversion returns null.
        return joinedSessions.mapNotNull { it.toPersistedChatSession(it.turns) }
    }

    override fun getTurn(turnId: String): PersistedTurn? {
        val nitrite = db ?: return null

        return nitrite.getRepository(NtTurn::class.java)?.let { turnRepo ->
            turnRepo.getById(turnId)?.toPersistedTurn()
        }
    }

    /**
     * Inserts directly without tx, so an exception here reaches the caller instead of being logged
     * and swallowed.
     */
    override fun persistTurn(turn: PersistedTurn) {
        db?.getRepository(NtTurn::class.java)?.let { turnRepo ->
            turnRepo.insert(turn.toNtTurn())
        }
    }

    /**
     * Hard delete, removing the document. softDeleteTurn keeps the document instead.
     */
    override fun deleteTurn(turnId: String) {
        db?.getRepository(NtTurn::class.java)?.let { turnRepo ->
            turnRepo.remove(where("id").eq(turnId))
        }
    }

    /**
     * Only sets deletedAt on the turn with this id. The document stays, and nothing is written if
     * the id is missing.
     */
    override fun softDeleteTurn(sessionId: String, turnId: String, deletedAt: Instant) =
        updateTurn(turnId) { it.deletedAt = deletedAt.toEpochMilliseconds() }

    /**
     * Closes the database only if it is still open. The db field keeps its reference after
     * closing.
     */
    override fun dispose() {
        db?.let {
            if (!it.isClosed) {
                it.close()
            }
        }
    }
}
