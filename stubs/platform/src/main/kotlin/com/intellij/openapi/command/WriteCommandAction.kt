/*
 * Runs a runnable as a write action inside a command, on the event dispatch thread when an
 * application exists.
 */
package com.intellij.openapi.command
// Stand-in for the IntelliJ Platform's WriteCommandAction: a plain host implementation, not the real platform.
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ThrowableComputable

abstract class WriteCommandAction {
    companion object {
        @JvmStatic
        fun runWriteCommandAction(project: Project?, runnable: Runnable) = runWriteCommandAction(project, null, null, runnable)

        @JvmStatic
        fun runWriteCommandAction(project: Project?, commandName: String?, groupId: String?, runnable: Runnable, vararg files: Any?) {
            val app = ApplicationManager.getApplicationOrNull()
            val body = Runnable { if (app != null) app.runWriteAction(runnable) else runnable.run() }
            val run = Runnable { CommandProcessor.getInstance().executeCommand(project, body, commandName, groupId) }
            if (app != null && !javax.swing.SwingUtilities.isEventDispatchThread()) app.invokeAndWait(run) else run.run()
        }

        @JvmStatic
        fun <T> runWriteCommandAction(project: Project?, computable: Computable<T>): T {
            var result: T? = null
            runWriteCommandAction(project, Runnable { result = computable.compute() })
            @Suppress("UNCHECKED_CAST") return result as T
        }

        @JvmStatic
        fun writeCommandAction(project: Project?): Builder = Builder(project)
    }

    class Builder(private val project: Project?) {
        private var name: String? = null
        private var groupId: String? = null
        fun withName(name: String?) = apply { this.name = name }
        fun withGroupId(groupId: String?) = apply { this.groupId = groupId }
        fun run(action: Runnable) = runWriteCommandAction(project, name, groupId, action)
        fun <T> compute(action: ThrowableComputable<T, out Throwable>): T {
            var result: T? = null
            runWriteCommandAction(project, name, groupId, Runnable { result = action.compute() })
            @Suppress("UNCHECKED_CAST") return result as T
        }
    }
}
