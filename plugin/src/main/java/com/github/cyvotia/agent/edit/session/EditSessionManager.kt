package com.github.cyvotia.agent.edit.session

import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.edit.session.persistence.EditSessionPersistenceService
import com.github.cyvotia.agent.workingSet.AgentFileInWorkingSetListener
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.edit.session.EditSession
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.awt.CardLayout
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The edit sessions of a project: which are locked while an answer runs (with listeners for both changes), the
 * current session's controller (its stored session is loaded when it is first needed), and the chat window's switch
 * between the agent view (Ask and Agent mode) and the edit session's view (Edit mode). Files that the "Add File to
 * Working Set" action or the file search popup add go to the current session's working set.
 */
@Service(Service.Level.PROJECT)
class EditSessionManager(val project: Project, val coroutineScope: CoroutineScope) : Disposable {
    private val lockedSessions = ConcurrentHashMap.newKeySet<EditSession>()
    private val lockListeners = CopyOnWriteArrayList<(EditSession) -> Unit>()
    private val unlockListeners = CopyOnWriteArrayList<(EditSession) -> Unit>()

    /** Created on the EDT on first use, with the session stored last (if any) loaded into it. */
    val currentSessionController: EditSessionController by lazy {
        EditSessionController(this, EditSession()).also {
            Disposer.register(EditSessionPersistenceService.getInstance(project), it)
            it.loadLastSession()
        }
    }

    init {
        Disposer.register(this, AgentFileInWorkingSetListener.register(object : AgentFileInWorkingSetListener {
            override fun onWorkingSetAddition(project: Project, virtualFile: VirtualFile) {
                if (project == this@EditSessionManager.project) runInEdt { currentSessionController.addWorkingSetItem(virtualFile) }
            }

            override fun onWorkingSetRemoval(project: Project, virtualFile: VirtualFile) {
                if (project == this@EditSessionManager.project) runInEdt { currentSessionController.removeWorkingSetItem(virtualFile) }
            }
        }))
    }

    fun isUnlocked(session: EditSession): Boolean = session !in lockedSessions

    fun lock(session: EditSession) {
        if (lockedSessions.add(session)) runInEdt { lockListeners.forEach { it(session) } }
    }

    fun unlock(session: EditSession) {
        if (lockedSessions.remove(session)) runInEdt { unlockListeners.forEach { it(session) } }
    }

    fun addLockListener(listener: (EditSession) -> Unit) {
        lockListeners.add(listener)
    }

    fun addUnlockListener(listener: (EditSession) -> Unit) {
        unlockListeners.add(listener)
    }

    /**
     * The chat window's content: [agentView] while the chat mode is Ask or Agent, the current edit session's view
     * (its messages and the edit input with the working set) while it is Edit.
     */
    fun chatWindowComponent(agentView: JComponent): JComponent {
        val cards = CardLayout()
        val panel = JPanel(cards)
        panel.add(agentView, AGENT_CARD)
        var editViewAdded = false
        coroutineScope.launch {
            project.service<ChatModeService>().currentMode.collect { mode ->
                withContext(Dispatchers.EDT) {
                    val edit = mode.kind.equals(ChatMode.EDIT, ignoreCase = true)
                    if (edit && !editViewAdded) {
                        panel.add(currentSessionController.component, EDIT_CARD)
                        editViewAdded = true
                    }
                    cards.show(panel, if (edit) EDIT_CARD else AGENT_CARD)
                    panel.revalidate()
                    panel.repaint()
                }
            }
        }
        return panel
    }

    override fun dispose() = Unit

    companion object {
        private const val AGENT_CARD = "agent"
        private const val EDIT_CARD = "edit"

        fun getInstance(project: Project): EditSessionManager = project.service()
    }
}
