/*
 * Project service that hosts the agent chat sessions of a project. It keeps one controller per
 * open session, shows the active session's component in a single container panel (the chat tool
 * window's content), and creates, activates, lists and deletes sessions. The most recently
 * activated session is the current one; when none exists yet, the first access creates one.
 */
package com.github.cyvotia.agent.session

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock

@Service(Service.Level.PROJECT)
internal class CopilotAgentSessionManager(
    private val project: Project,
    private val coroutineScope: CoroutineScope,
) : Disposable {

    private val controllers = LinkedHashMap<String, CopilotAgentSessionController>()
    private var activeSessionId: String? = null

    /**
     * Holds the component of the active session; the tool window shows this panel.
     */
    val component: JComponent = JPanel(BorderLayout())

    val currentSessionController: CopilotAgentSessionController
        @Synchronized get() = activeSessionId?.let { controllers[it] } ?: createController(CopilotAgentSession()).also { show(it) }

    val currentSession: CopilotAgentSession
        get() = currentSessionController.session

    fun isEnabled(): Boolean = !project.isDisposed

    fun getSession(id: String): CopilotAgentSession? = synchronized(this) { controllers[id]?.session }

    /**
     * Sessions ordered by their last activation, most recent first.
     */
    fun listSessions(limit: Int? = null): List<CopilotAgentSession> = synchronized(this) {
        controllers.values.map { it.session }.sortedByDescending { it.activeAt }.let { if (limit != null) it.take(limit) else it }
    }

    fun getLastActiveSession(): CopilotAgentSession? = listSessions(1).firstOrNull()

    /**
     * Creates a session, runs init on it, and makes it the active one.
     */
    fun createSession(init: CopilotAgentSession.() -> Unit = {}): CopilotAgentSession {
        val session = CopilotAgentSession().apply(init)
        val controller = synchronized(this) { createController(session) }
        show(controller)
        return session
    }

    fun activateSession(id: String): CopilotAgentSession? {
        val controller = synchronized(this) { controllers[id] } ?: return null
        show(controller)
        return controller.session
    }

    fun activateSession(session: CopilotAgentSession): CopilotAgentSession? = activateSession(session.id)

    /**
     * Disposes the session's controller. When it was the active one, the most recent other session
     * becomes active (or none, until the next access creates one).
     */
    fun deleteSession(id: String) {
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
        return controller
    }

    private fun show(controller: CopilotAgentSessionController) {
        activeSessionId = controller.session.id
        controller.session.activeAt = Clock.System.now()
        runInEdt {
            component.removeAll()
            component.add(controller.component, BorderLayout.CENTER)
            component.revalidate()
            component.repaint()
        }
    }

    override fun dispose() {
        synchronized(this) { controllers.clear() }
    }
}
