// Stand-in for the IntelliJ Platform's RunContentManager: a plain host implementation, not the real platform.
package com.intellij.execution.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

/** The run contents of a project; the last one shown is the selected one. */
open class RunContentManager(val project: Project) {
    private val contents = CopyOnWriteArrayList<RunContentDescriptor>()

    @Volatile
    var selectedContent: RunContentDescriptor? = null
        private set

    val allDescriptors: List<RunContentDescriptor> get() = contents.toList()

    fun showRunContent(descriptor: RunContentDescriptor) {
        if (descriptor !in contents) contents.add(descriptor)
        selectedContent = descriptor
    }

    fun removeRunContent(descriptor: RunContentDescriptor): Boolean {
        val removed = contents.remove(descriptor)
        if (selectedContent === descriptor) selectedContent = contents.lastOrNull()
        return removed
    }

    companion object {
        private val KEY = Key.create<RunContentManager>("RunContentManager")

        @JvmStatic
        fun getInstance(project: Project): RunContentManager {
            project.getUserData(KEY)?.let { return it }
            synchronized(project) {
                project.getUserData(KEY)?.let { return it }
                return RunContentManager(project).also { project.putUserData(KEY, it) }
            }
        }
    }
}
