// Stand-in for the IntelliJ Platform's ProgressManager: a plain host implementation, not the real platform.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ThrowableComputable

/**
 * Runs tasks: a background task on a pooled thread with its own indicator, then onSuccess/onCancel/onThrowable and
 * onFinished on the EDT; a modal task runs at once on the calling thread. The current indicator is thread-local.
 */
open class ProgressManager {
    private val current = ThreadLocal<ProgressIndicator?>()

    val progressIndicator: ProgressIndicator? get() = current.get()

    fun run(task: Task) {
        val indicator = EmptyProgressIndicator()
        val body = Runnable {
            indicator.start()
            var error: Throwable? = null
            val prev = current.get()
            current.set(indicator)
            try {
                task.run(indicator)
            } catch (t: Throwable) {
                error = t
            } finally {
                current.set(prev)
                indicator.stop()
            }
            val done = Runnable {
                try {
                    when {
                        error is ProcessCanceledException || (error == null && indicator.isCanceled) -> task.onCancel()
                        error != null -> task.onThrowable(error)
                        else -> task.onSuccess()
                    }
                } finally {
                    task.onFinished()
                }
            }
            ApplicationManager.getApplication().invokeLater(done)
        }
        if (task.isModal) body.run() else ApplicationManager.getApplication().executeOnPooledThread(body)
    }

    fun runProcess(process: Runnable, indicator: ProgressIndicator?) {
        val prev = current.get()
        current.set(indicator)
        try { process.run() } finally { current.set(prev) }
    }

    fun <T> runProcess(process: Computable<T>, indicator: ProgressIndicator?): T {
        val prev = current.get()
        current.set(indicator)
        try { return process.compute() } finally { current.set(prev) }
    }

    /**
     * Only runs the runnable and leaves the current indicator in place, so a cancelled indicator
     * still makes checkCanceled throw inside it, whereas the platform shields this section from
     * cancellation.
     */
    fun executeNonCancelableSection(runnable: Runnable) = runnable.run()

    fun <T, E : Exception> runProcessWithProgressSynchronously(process: ThrowableComputable<T, E>, title: String, canBeCanceled: Boolean, project: com.intellij.openapi.project.Project?): T =
        process.compute()

    /**
     * Runs on the calling thread with no progress dialog and always returns true, whereas the
     * platform shows modal progress and returns false when the user cancels.
     */
    fun runProcessWithProgressSynchronously(process: Runnable, title: String, canBeCanceled: Boolean, project: com.intellij.openapi.project.Project?): Boolean {
        process.run(); return true
    }

    fun runProcessWithProgressAsynchronously(task: Task.Backgroundable, indicator: ProgressIndicator) = run(task)

    companion object {
        private val instance = ProgressManager()

        @JvmStatic
        fun getInstance(): ProgressManager = instance

        @JvmStatic
        fun checkCanceled() {
            instance.progressIndicator?.checkCanceled()
        }

        @JvmStatic
        fun progress(text: String) { instance.progressIndicator?.text = text }

        @JvmStatic
        fun getGlobalProgressIndicator(): ProgressIndicator? = instance.progressIndicator
    }
}
