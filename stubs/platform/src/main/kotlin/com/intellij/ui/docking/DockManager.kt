// Stand-in for the IntelliJ Platform's DockManager: a plain host implementation, not the real platform.
package com.intellij.ui.docking

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.ui.awt.RelativePoint
import java.util.concurrent.CopyOnWriteArrayList

/** The drop targets of a project: a content dragged out of its place (an editor tab) goes to the container under the mouse. */
open class DockManager(val project: Project) {
    private val containerList = CopyOnWriteArrayList<DockContainer>()

    val containers: Set<DockContainer> get() = containerList.toSet()

    /** Registers [container] until [parentDisposable] is disposed. */
    fun register(container: DockContainer, parentDisposable: Disposable) {
        containerList.add(container)
        Disposer.register(parentDisposable, Disposable { containerList.remove(container) })
    }

    /**
     * Drops [content] at [point]: the last registered container whose accept area holds the point and that accepts the
     * content takes it. Returns whether one did.
     */
    fun drop(content: DockableContent<*>, point: RelativePoint): Boolean {
        val target = containerList.reversed().firstOrNull {
            it.getContainerComponent().isShowing && it.getAcceptArea().contains(point) && it.getContentResponse(content, point).canAccept()
        } ?: return false
        target.add(content, point)
        return true
    }

    companion object {
        private val KEY = Key.create<DockManager>("DockManager")

        @JvmStatic
        fun getInstance(project: Project): DockManager {
            project.getUserData(KEY)?.let { return it }
            synchronized(project) {
                project.getUserData(KEY)?.let { return it }
                return DockManager(project).also { project.putUserData(KEY, it) }
            }
        }
    }
}
