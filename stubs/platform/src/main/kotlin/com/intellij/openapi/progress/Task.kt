// Stand-in for the IntelliJ Platform's Task: a plain host implementation, not the real platform.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project

/** A unit of work run by [ProgressManager] with a progress indicator. */
abstract class Task(val project: Project?, var title: String, val isCancellable: Boolean) {
    abstract fun run(indicator: ProgressIndicator)
    open fun onSuccess() {}
    open fun onCancel() {}
    open fun onThrowable(error: Throwable) {
        com.intellij.openapi.diagnostic.Logger.getInstance(Task::class.java).error("Task '$title' failed", error)
    }
    open fun onFinished() {}
    open val isModal: Boolean get() = false

    fun queue() = ProgressManager.getInstance().run(this)

    abstract class Backgroundable @JvmOverloads constructor(
        project: Project?,
        title: String,
        canBeCancelled: Boolean = true,
        @Suppress("UNUSED_PARAMETER") backgroundOption: PerformInBackgroundOption? = null,
    ) : Task(project, title, canBeCancelled)

    abstract class Modal(project: Project?, title: String, canBeCancelled: Boolean) : Task(project, title, canBeCancelled) {
        override val isModal: Boolean get() = true
    }
}
