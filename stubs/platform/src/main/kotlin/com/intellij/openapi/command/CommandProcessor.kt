/*
 * Runs each command at once and keeps only its name, runnable and project per thread until it
 * ends. Unlike the platform, it records no undo steps and notifies no command listeners.
 */
package com.intellij.openapi.command
// Stand-in for the IntelliJ Platform's CommandProcessor: a plain host implementation (commands run at once, no undo stack), not the real platform.
import com.intellij.openapi.project.Project

abstract class CommandProcessor {
    abstract fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?)
    abstract fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?, confirmationPolicy: UndoConfirmationPolicy)
    abstract val currentCommandName: String?
    abstract val currentCommand: Runnable?
    abstract val currentCommandProject: Project?
    abstract fun isUndoTransparentActionInProgress(): Boolean
    abstract fun runUndoTransparentAction(action: Runnable)
    fun setCurrentCommandName(name: String?) {}
    fun setCurrentCommandGroupId(groupId: Any?) {}

    private class Impl : CommandProcessor() {
        private val current = ThreadLocal<Triple<String?, Runnable, Project?>?>()
        private val transparent = ThreadLocal.withInitial { false }
        override fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?) {
            val prev = current.get()
            current.set(Triple(name, runnable, project))
            try { runnable.run() } finally { current.set(prev) }
        }
        override fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?, confirmationPolicy: UndoConfirmationPolicy) =
            executeCommand(project, runnable, name, groupId)
        override val currentCommandName: String? get() = current.get()?.first
        override val currentCommand: Runnable? get() = current.get()?.second
        override val currentCommandProject: Project? get() = current.get()?.third
        override fun isUndoTransparentActionInProgress(): Boolean = transparent.get()
        override fun runUndoTransparentAction(action: Runnable) {
            transparent.set(true); try { action.run() } finally { transparent.set(false) }
        }
    }

    companion object {
        private val theInstance: CommandProcessor by lazy { Impl() }
        @JvmStatic fun getInstance(): CommandProcessor = theInstance
    }
}
