/*
 * Project service that hosts the agent chat sessions of a project. It keeps one controller per
 * open session, shows the active session's component in a single container panel (the chat tool
 * window's content), and creates, activates, lists and deletes sessions. The most recently
 * activated session is the current one; when none exists yet, the first access creates one.
 * Sessions are stored per signed-in user (AgentSessionPersistenceService): once the user is known,
 * the project's last active stored session takes the place of the untouched session the window
 * began with, and the history lists the stored sessions beside the open ones.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.input.CopilotChatInputManager
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.message.Message
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.rating.RatingEventListener
import com.github.cyvotia.agent.session.persistence.AgentSessionPersistenceService
import com.github.cyvotia.agent.session.persistence.PersistedAgentSession
import com.github.cyvotia.chat.conversation.Users
import com.github.cyvotia.chat.message.ChatMessageRating
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.status.onCopilotReady
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.ui.DocumentAdapter
import java.awt.BorderLayout
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

@Service(Service.Level.PROJECT)
internal class CopilotAgentSessionManager(
    private val project: Project,
    private val coroutineScope: CoroutineScope,
) : Disposable {

    private val controllers = LinkedHashMap<String, CopilotAgentSessionController>()
    private var activeSessionId: String? = null

    /** The session made because none was there when one was asked for; a stored session may take its place. */
    private var placeholderId: String? = null
    private val restoreStarted = AtomicBoolean(false)

    private val persistenceService: AgentSessionPersistenceService
        get() = AgentSessionPersistenceService.getInstance(project)

    /**
     * Holds the component of the active session; the tool window shows this panel.
     */
    val component: JComponent = JPanel(BorderLayout())

    val currentSessionController: CopilotAgentSessionController
        @Synchronized get() = activeSessionId?.let { controllers[it] }
            ?: createController(CopilotAgentSession(user = signedInUser())).also { placeholderId = it.session.id; show(it) }

    val currentSession: CopilotAgentSession
        get() = currentSessionController.session

    init {
        // Stored sessions belong to a user: the last active one comes back once the signed-in user is known.
        onCopilotReady { user ->
            if (!project.isDisposed && restoreStarted.compareAndSet(false, true)) {
                coroutineScope.launch { restoreLastActiveSession(user) }
            }
        }
    }

    fun isEnabled(): Boolean = !project.isDisposed

    fun getSession(id: String): CopilotAgentSession? = synchronized(this) { controllers[id]?.session }

    /**
     * The open sessions and the signed-in user's stored ones, ordered by their last activation,
     * most recent first.
     */
    suspend fun listSessions(limit: Int? = null): List<CopilotAgentSession> {
        val open = synchronized(this) { controllers.values.map { it.session } }
        val user = CopilotPluginService.getInstance().currentUser?.name
        val stored = if (user == null) emptyList() else persistenceService.listSessions(user, SortOrder.DESCENDING, null)
            .filter { s -> open.none { it.id == s.id } }.map { it.toCopilotAgentSession() }
        return (open + stored).sortedByDescending { it.activeAt }.let { if (limit != null) it.take(limit) else it }
    }

    fun getLastActiveSession(): CopilotAgentSession? = synchronized(this) { controllers.values.map { it.session }.maxByOrNull { it.activeAt } }

    /**
     * Creates a session, runs init on it, and makes it the active one.
     */
    fun createSession(init: CopilotAgentSession.() -> Unit = {}): CopilotAgentSession {
        val session = CopilotAgentSession(user = signedInUser()).apply(init)
        val controller = synchronized(this) { createController(session) }
        show(controller)
        return session
    }

    /** A new session belongs to the signed-in user (the default user before anyone is signed in). */
    private fun signedInUser(): GitHubUser = CopilotPluginService.getInstance().currentUser ?: GitHubUser()

    fun activateSession(id: String): CopilotAgentSession? {
        val controller = synchronized(this) { controllers[id] } ?: return null
        show(controller)
        return controller.session
    }

    fun activateSession(session: CopilotAgentSession): CopilotAgentSession? = activateSession(session.id)

    /** Shows a session of [listSessions]: an open one is activated, a stored one is opened from its store record. */
    fun openSession(session: CopilotAgentSession) {
        if (activateSession(session.id) != null) return
        show(synchronized(this) { createController(session) })
    }

    /**
     * Disposes the session's controller and deletes it from the store. When it was the active one,
     * the most recent other session becomes active (or none, until the next access creates one).
     */
    fun deleteSession(id: String) {
        coroutineScope.launch { persistenceService.deleteSession(id) }
        val controller = synchronized(this) { controllers.remove(id) } ?: return
        Disposer.dispose(controller)
        if (activeSessionId == id) {
            activeSessionId = null
            val next = getLastActiveSession()
            if (next != null) {
                activateSession(next.id)
            } else {
                runInEdt { component.removeAll(); component.revalidate(); component.repaint() }
            }
        }
    }

    private fun createController(session: CopilotAgentSession): CopilotAgentSessionController {
        val controller = CopilotAgentSessionController(project, coroutineScope, session)
        Disposer.register(this, controller)
        controllers[session.id] = controller
        activeSessionId = session.id
        controller.messageBus.subscribe(RatingEventListener.TOPIC, object : RatingEventListener {
            override fun onRating(message: Message, rating: ChatMessageRating) {
                val turnId = message.turnId ?: return
                coroutineScope.launch { persistenceService.updateRating(session.id, turnId, rating.value) }
            }
        }, controller)
        saveInputAsTyped(controller)
        return controller
    }

    /** The unsent input is stored a moment after the user stops typing. */
    private fun saveInputAsTyped(controller: CopilotAgentSessionController) {
        val textArea = controller.component.inputPanel.textInputArea
        var pending: Job? = null
        textArea.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                val text = textArea.text
                pending?.cancel()
                if (text != (controller.session.input ?: "")) {
                    pending = coroutineScope.launch { delay(INPUT_SAVE_DELAY_MS); controller.updateInput(text) }
                }
            }
        })
    }

    private fun show(controller: CopilotAgentSessionController) {
        activeSessionId = controller.session.id
        controller.session.activeAt = Clock.System.now()
        // Only a session with turns is in the store; the store is not opened for a new one (nor before the agent runs).
        if (controller.session.messages.any { it.turnId != null }) {
            coroutineScope.launch { persistenceService.updateActiveAt(controller.session.id, controller.session.activeAt) }
        }
        runInEdt {
            // The input panel takes the project's draft when it is shown: that is this session's unsent input.
            project.service<CopilotChatInputManager>().setInput(controller.session.input ?: "")
            component.removeAll()
            component.add(controller.component, BorderLayout.CENTER)
            component.revalidate()
            component.repaint()
        }
    }

    /**
     * Shows the user's last active stored session in place of the session the window began with, as long as nothing
     * was asked in that one; its pending agent edits are shown again. With none stored, a session begun before the
     * user was known gives way to a new one of the user.
     */
    private suspend fun restoreLastActiveSession(user: GitHubUser) {
        val stored = persistenceService.getLastActiveSession(user.name)
        // Decided before going to the EDT: a session being created off the EDT holds this lock while it waits for the EDT.
        val placeholderUser = synchronized(this) { placeholderId?.let { controllers[it] }?.session?.user?.name }
        if (stored == null && (placeholderUser == null || placeholderUser == user.name)) return
        withContext(Dispatchers.EDT) {
            val controller = synchronized(this@CopilotAgentSessionManager) {
                val active = activeSessionId?.let { controllers[it] }
                if (active != null && (active.session.id != placeholderId || !active.session.isUntouched())) return@withContext
                val placeholder = placeholderId?.let { controllers.remove(it) }
                placeholderId = null
                placeholder?.let { Disposer.dispose(it) }
                createController(stored?.toCopilotAgentSession() ?: CopilotAgentSession(user = user))
            }
            show(controller)
            stored?.let { reopenPendingEdits(controller, it) }
        }
    }

    private fun CopilotAgentSession.isUntouched() =
        messages.none { it.type == CopilotAgentMessageType.QUERY } && input.isNullOrEmpty() && workingSet.isEmpty()

    /**
     * A file still holding the content an agent edit proposed shows that edit again for Keep or Undo: the file gets
     * its content from before the edit back, and the edit is applied as when the agent made it.
     */
    private fun reopenPendingEdits(controller: CopilotAgentSessionController, stored: PersistedAgentSession) {
        stored.workingSet.forEach { item ->
            val updated = item.state.updatedContent ?: return@forEach
            val original = item.state.originalContent ?: return@forEach
            val file = VirtualFileManager.getInstance().findFileByUrl(item.fileUrl) ?: return@forEach
            val document = FileDocumentManager.getInstance().getDocument(file) ?: return@forEach
            if (document.text != updated) return@forEach
            WriteCommandAction.runWriteCommandAction(project) { document.setText(original) }
            controller.markWorkingSetItemUpdated(file, updated)
            controller.showDiffForFile(file, true)
        }
    }

    /** A stored session as it is shown: its name, unsent input, working-set files and the turns not deleted. */
    private fun PersistedAgentSession.toCopilotAgentSession(): CopilotAgentSession {
        val owner = GitHubUser(user)
        val sessionName = name?.let { n ->
            CopilotAgentSessionName(n.value, CopilotAgentSessionNameSource.entries.firstOrNull { it.name == n.source } ?: CopilotAgentSessionNameSource.COPILOT)
        } ?: CopilotAgentSessionName(CopilotBundle["copilot.agent.session.action.new.conversation"], CopilotAgentSessionNameSource.COPILOT)
        val files = workingSet.mapNotNull { item -> VirtualFileManager.getInstance().findFileByUrl(item.fileUrl)?.let { WorkingSetItem(it) } }
        return CopilotAgentSession(
            id = id, user = owner, createdAt = createdAt, activeAt = activeAt, modifiedAt = modifiedAt, name = sessionName,
            input = input, workingSet = files.toMutableList(),
        ).apply {
            turns.filter { it.deletedAt == null }.forEach { turn ->
                messages += CopilotAgentMessage(CopilotAgentMessageType.QUERY, owner, turn.request, createdAt = turn.createdAt, turnId = turn.id, chatMode = turn.chatMode)
                    .apply { contents.add(MessageContent.Markdown(turn.request)) }
                messages += CopilotAgentMessage(
                    CopilotAgentMessageType.RESPONSE, Users.copilotUser, turn.response, createdAt = turn.createdAt, turnId = turn.id, chatMode = turn.chatMode,
                    rating = ChatMessageRating.entries.firstOrNull { it.value == turn.rating } ?: ChatMessageRating.UNRATED,
                ).apply { contents.add(MessageContent.Markdown(turn.response)) }
            }
        }
    }

    override fun dispose() {
        synchronized(this) { controllers.clear() }
    }

    private companion object {
        const val INPUT_SAVE_DELAY_MS = 300L
    }
}
