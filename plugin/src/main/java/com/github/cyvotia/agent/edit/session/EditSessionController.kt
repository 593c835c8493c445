package com.github.cyvotia.agent.edit.session

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.edit.input.EditUserMessageListener
import com.github.cyvotia.agent.edit.message.EditMessageDocumentManager
import com.github.cyvotia.agent.edit.message.FileButtonComponent
import com.github.cyvotia.agent.edit.session.persistence.EditSessionPersistenceService
import com.github.cyvotia.agent.edit.session.persistence.PersistedEditSession
import com.github.cyvotia.agent.edit.session.persistence.PersistedEditTurn
import com.github.cyvotia.agent.edit.session.persistence.PersistedWorkingSetItem
import com.github.cyvotia.agent.edit.session.persistence.PersistedWorkingSetItemState
import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetViewModel.Topic
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.diff.DiffService
import com.github.cyvotia.edit.conversation.ConversationProgressHandler
import com.github.cyvotia.edit.conversation.CopilotConversationServiceFactory
import com.github.cyvotia.edit.message.EditMessage
import com.github.cyvotia.edit.message.EditMessageComponent
import com.github.cyvotia.edit.message.UserEditMessageComponent
import com.github.cyvotia.edit.message.workingSet.toFileEditReferences
import com.github.cyvotia.edit.session.EditSession
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.runOnEdtAndWait
import com.intellij.diff.comparison.ComparisonManager
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.DumbProgressIndicator
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Runs one edit session: a request sent from the edit input goes to the agent with the working set (each file's
 * content is kept with the request as its checkpoint); the answer's text is shown under the request and the files it
 * changes get their diffs, to keep or undo per file or for all. Restore puts a request's files back to its checkpoint
 * and removes it and the requests after it; Undo Restore brings both back. The session, its turns and its working set
 * are stored, and the last stored session is shown again after a restart.
 */
class EditSessionController(
    val editSessionManager: EditSessionManager,
    override val session: EditSession,
) : SessionController, EditUserMessageListener, Disposable {
    override val project get() = editSessionManager.project

    private class Turn(val message: EditMessage, val request: EditMessageComponent, val response: EditMessageComponent, val createdAt: Instant,
        val id: String = UUID.randomUUID().toString()) {
        var reply = ""
    }

    private val persistence = EditSessionPersistenceService.getInstance(editSessionManager.project)

    /** Store writes run one at a time, in order, off the EDT. */
    private val storeExecutor = AppExecutorUtil.createBoundedApplicationPoolExecutor("Copilot Edit Session Persistence", 1)

    /** The id the session is stored under; the agent's conversation id ([EditSession.id]) does not outlive the agent. */
    private var storeId = UUID.randomUUID().toString()
    private var stored = false
    private var loading = false

    private var input: String? = null
    private val turns = mutableListOf<Turn>()
    private var deletedTurns = listOf<Turn>()
    private var contentBeforeRestore = mapOf<VirtualFile, String>()
    /** Of the files a restore rewrote, those with a pending change: the content the change started from. */
    private var changedBeforeRestore = mapOf<VirtualFile, String>()
    /** The content a restore wrote to the files it rewrote (the restored request's checkpoint). */
    private var restoredContent = mapOf<VirtualFile, String>()

    private val conversationService = CopilotConversationServiceFactory.create(this)
    private val documentManager = EditMessageDocumentManager(this)

    val component = EditSessionComponent(this)

    private val workingSetViewModel get() = component.inputPanel.workingSetPanel.workingSetViewModel

    init {
        Disposer.register(this, EditUserMessageListener.register(this))
        Disposer.register(this, workingSetViewModel)
        workingSetViewModel.subscribe(Topic.ItemAdded) { file -> store { createWorkingSetItem(storeId, PersistedWorkingSetItem(file.url)) } }
        workingSetViewModel.subscribe(Topic.ItemRemoved) { file -> store { deleteWorkingSetItem(storeId, file.url) } }
        workingSetViewModel.subscribe(Topic.ItemUpdated) { file, newContent ->
            store { updateWorkingSetItem(storeId, file.url, PersistedWorkingSetItemState(newContent)) }
        }
        workingSetViewModel.subscribe(Topic.ItemUpdateResolved) { file -> store { updateWorkingSetItem(storeId, file.url, PersistedWorkingSetItemState()) } }
        component.inputPanel.undoRestoreAction.updateButtonState()
    }

    override fun getSessionInput(): String? = input

    override fun updateInput(input: String?) {
        this.input = input
        if (stored) store { updateInput(storeId, input) }
    }

    override fun isUnlocked(session: EditSession): Boolean = editSessionManager.isUnlocked(session)

    override fun unlockSession() = editSessionManager.unlock(session)

    override fun stopActiveResponses(unlock: Boolean) {
        conversationService.cancelReplies()
        if (unlock) unlockSession()
    }

    override fun addWorkingSetItem(file: VirtualFile) {
        runOnEdtAndWait { workingSetViewModel.addItem(file) }
    }

    fun removeWorkingSetItem(file: VirtualFile) {
        runOnEdtAndWait { workingSetViewModel.removeItem(file) }
    }

    override fun markWorkingSetItemUpdated(file: VirtualFile, newContent: String) {
        runOnEdtAndWait { workingSetViewModel.markItemUpdated(file, newContent) }
    }

    override fun showDiff(file: VirtualFile, forceNewDiffView: Boolean) = workingSetViewModel.showDiff(file, forceNewDiffView)

    override fun onUserMessage(userMessageText: String, session: EditSession, modelId: ModelId?) {
        if (session != this.session) return
        dropDeletedTurns()
        // Each file's current content is kept with the request: Restore puts it back.
        val message = EditMessage(userMessageText, workingSetViewModel.workingSetFiles.toFileEditReferences())
        val turn = Turn(
            message,
            UserEditMessageComponent(message, conversationService, project),
            EditMessageComponent(EditMessage(""), conversationService, project),
            Clock.System.now(),
        )
        turns.add(turn)
        component.addMessage(turn.request)
        component.addMessage(turn.response)
        session.history.add(userMessageText)
        editSessionManager.lock(session)
        editSessionManager.coroutineScope.launch {
            conversationService.onReply(message, object : ConversationProgressHandler {
                override fun onBegin(disposable: Disposable) = Disposer.register(this@EditSessionController, disposable)

                override fun onProgress(progress: ConversationProgressValue) = apply(turn, progress)

                override fun onComplete(progress: ConversationProgressValue) {
                    apply(turn, progress)
                    complete(turn)
                }

                override fun onError(error: ConversationError) {
                    turn.reply += error.message
                    runInEdt { turn.response.text = turn.reply }
                    complete(turn)
                }
            })
        }
    }

    /** Shows a progress report's text and applies its edited documents (each file joins the working set with its diff). */
    private fun apply(turn: Turn, progress: ConversationProgressValue) {
        progress.reply?.takeIf { it.isNotEmpty() }?.let { reply ->
            turn.reply += reply
            runInEdt { turn.response.text = turn.reply }
        }
        progress.updatedDocuments?.forEach { document ->
            documentManager.addDocumentEdit(document.uri, document.text)
            runInEdt { turn.response.addReference(FileButtonComponent(document.uri.substringAfterLast('/'), document.uri, project, this)) }
        }
    }

    private fun complete(turn: Turn) {
        unlockSession()
        store {
            createTurn(PersistedEditTurn(storeId, turn.id, turn.message.content, turn.reply, turn.message.workingSet.toFileEditReferences(), turn.createdAt))
            updateActiveAt(storeId, Clock.System.now())
        }
    }

    /**
     * Keeps the current content of the files a restore to [message] rewrites (those changed since it), so that Undo
     * Restore puts it back; their pending changes are undone first, and Undo Restore shows them again.
     */
    fun keepFilesBeforeRestore(message: EditMessage) {
        contentBeforeRestore = message.workingSet.toFileEditReferences().mapNotNull { reference ->
            VirtualFileManager.getInstance().findFileByUrl(reference.uri)?.let { it to FileUtil.getOriginalContent(it) }
                ?.takeIf { it.second != reference.originalContent }
        }.toMap()
        changedBeforeRestore = contentBeforeRestore.keys.mapNotNull { file -> DiffService.getInstance(project).getOriginalContent(file)?.let { file to it } }.toMap()
        changedBeforeRestore.keys.forEach { workingSetViewModel.discardChanges(it) }
    }

    /**
     * Removes the request of [messageComponent] and every request after it, with their answers (Undo Restore brings them
     * back). An earlier request's pending change to a rewritten file stays pending, from the content it started from.
     */
    fun restoreToMessage(messageComponent: EditMessageComponent) {
        val index = turns.indexOfFirst { it.request == messageComponent }
        if (index < 0) return
        restoredContent = contentBeforeRestore.keys.associateWith { FileUtil.getOriginalContent(it) }
        changedBeforeRestore.forEach { (file, before) -> FileUtil.getOriginalContent(file).takeIf { it != before }?.let { showChange(file, before, it) } }
        val removed = turns.subList(index, turns.size).toList()
        turns.removeAll(removed)
        val dropped = deletedTurns
        deletedTurns = removed
        component.removeMessages(removed.flatMap { listOf(it.request, it.response) })
        val deletedAt = Clock.System.now()
        store {
            dropped.forEach { deleteTurn(storeId, it.id) }
            removed.forEach { softDeleteTurn(storeId, it.id, deletedAt) }
        }
        component.inputPanel.undoRestoreAction.updateButtonState()
    }

    fun hasDeletedTurns(): Boolean = deletedTurns.isNotEmpty()

    fun undoRestore() {
        val restored = deletedTurns
        if (restored.isEmpty()) return
        // A change kept or undone since the Restore stays settled: the later requests' changes are applied over the file
        // as it is now, pending from there.
        val later = contentBeforeRestore.mapValues { (file, content) -> merge(restoredContent.getValue(file), FileUtil.getOriginalContent(file), content) }
        changedBeforeRestore = changedBeforeRestore.mapValues { (file, before) -> before.takeIf { DiffService.getInstance(project).hasPendingDiff(file) } ?: FileUtil.getOriginalContent(file) }
        changedBeforeRestore.keys.forEach { workingSetViewModel.discardChanges(it) }
        later.forEach { (file, content) ->
            changedBeforeRestore[file]?.let { showChange(file, it, content) } ?: FileUtil.updateDocumentContent(project, file, content)
        }
        restored.forEach { turn ->
            turns.add(turn)
            component.addMessage(turn.request)
            component.addMessage(turn.response)
        }
        deletedTurns = emptyList()
        contentBeforeRestore = emptyMap()
        store { restored.forEach { restoreTurn(storeId, it.id) } }
    }

    /** A new request after a restore drops the restored-away requests for good. */
    private fun dropDeletedTurns() {
        val dropped = deletedTurns
        if (dropped.isEmpty()) return
        deletedTurns = emptyList()
        contentBeforeRestore = emptyMap()
        store { dropped.forEach { deleteTurn(storeId, it.id) } }
        component.inputPanel.undoRestoreAction.updateButtonState()
    }

    /** Reads the session stored last (in the background) and shows it: its requests and answers, its working set and pending diffs. */
    fun loadLastSession() {
        storeExecutor.execute {
            val last = runCatching { awaitAgent(); persistence.listAllSessions().maxByOrNull { it.activeAt } }
                .onFailure { logger<EditSessionController>().warn("failed to load the last edit session", it) }.getOrNull()
                ?: return@execute
            runInEdt { show(last) }
        }
    }

    private fun show(last: PersistedEditSession) {
        if (project.isDisposed || turns.isNotEmpty() || workingSetViewModel.itemsCount > 0) return
        loading = true
        try {
            storeId = last.id
            stored = true
            input = last.input
            last.input?.takeIf { it.isNotEmpty() }?.let { component.inputPanel.textInputArea.text = it }
            last.turns.forEach { stored ->
                val message = EditMessage(stored.request, stored.workingSet)
                val turn = Turn(message, UserEditMessageComponent(message, conversationService, project),
                    EditMessageComponent(EditMessage(stored.response), conversationService, project), stored.createdAt, stored.id)
                turn.reply = stored.response
                if (stored.deletedAt != null) {
                    deletedTurns = deletedTurns + turn
                } else {
                    turns.add(turn)
                    component.addMessage(turn.request)
                    component.addMessage(turn.response)
                    session.history.add(stored.request)
                }
            }
            last.workingSet.forEach { item ->
                val file = VirtualFileManager.getInstance().findFileByUrl(item.file) ?: return@forEach
                workingSetViewModel.addItem(file)
                item.state.updatedContent?.let { updated ->
                    // The file holds the change: its diff starts from the file as the last request that changed it found it.
                    val before = turns.asReversed().firstNotNullOfOrNull { turn ->
                        turn.message.workingSet.toFileEditReferences().firstOrNull { VirtualFileManager.getInstance().findFileByUrl(it.uri) == file }
                            ?.originalContent?.takeIf { it != updated }
                    }
                    before?.let { showChange(file, it, updated) }
                }
            }
        } finally {
            loading = false
        }
        component.inputPanel.undoRestoreAction.updateButtonState()
    }

    /** Shows [file]'s change to [content] as a pending diff from [before] (the working set stores it as pending). */
    private fun showChange(file: VirtualFile, before: String, content: String) {
        FileUtil.updateDocumentContent(project, file, before)
        workingSetViewModel.markItemUpdated(file, content)
        workingSetViewModel.showDiff(file, true)
    }

    /** [current] with [later]'s line changes to [base] applied over it; where both change the same lines, [later]'s win. */
    private fun merge(base: String, current: String, later: String): String {
        val texts = listOf(current, later)
        val changes = texts.indices.flatMap { side ->
            ComparisonManager.getInstance().compareLines(base, texts[side], ComparisonPolicy.DEFAULT, DumbProgressIndicator.INSTANCE).map { side to it }
        }.sortedBy { it.second.startLine1 }
        val shift = IntArray(2)
        val merged = StringBuilder()
        var done = 0
        var k = 0
        while (k < changes.size) {
            val group = mutableListOf(changes[k++])
            while (k < changes.size && changes[k].second.startLine1 < group.maxOf { it.second.endLine1 }) group += changes[k++]
            val side = group.maxOf { it.first }
            val start = group.first().second.startOffset1
            val from = start + shift[side]
            group.forEach { (s, f) -> shift[s] += f.endOffset2 - f.startOffset2 - f.endOffset1 + f.startOffset1 }
            val end = group.maxBy { it.second.endLine1 }.second.endOffset1
            merged.append(base, done, start).append(texts[side], from, end + shift[side])
            done = end
        }
        return merged.append(base, done, base.length).toString()
    }

    /** Runs [write] on the store in the background, after storing the session itself once. */
    private fun store(write: EditSessionPersistenceService.() -> Unit) {
        if (loading) return
        storeExecutor.execute {
            runCatching {
                awaitAgent()
                if (!stored) {
                    persistence.createSession(PersistedEditSession(storeId, CopilotPluginService.getInstance().currentUser?.name ?: ""))
                    stored = true
                }
                persistence.write()
            }.onFailure { logger<EditSessionController>().warn("failed to store the edit session", it) }
        }
    }

    /** The store's place comes from the agent: its first use waits (up to 30 s) for the agent to run. */
    private fun awaitAgent() {
        val end = System.currentTimeMillis() + 30_000
        while (!CopilotAgentProcessService.getInstance().isRunning && System.currentTimeMillis() < end) Thread.sleep(100)
    }

    /** Disposed before the store it writes to: the writes still queued are done first. */
    override fun dispose() {
        stopActiveResponses(false)
        storeExecutor.shutdown()
        storeExecutor.awaitTermination(10, TimeUnit.SECONDS)
    }
}
