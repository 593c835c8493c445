// Stand-in for the IntelliJ Platform's EmptyProgressIndicator: a plain host implementation, not the real platform.
package com.intellij.openapi.progress

/** A progress indicator that only keeps its state (and can be cancelled). */
open class EmptyProgressIndicator : ProgressIndicator {
    @Volatile private var running = false
    @Volatile private var canceled = false
    override fun start() { running = true; canceled = false }
    override fun stop() { running = false }
    override val isRunning: Boolean get() = running
    override fun cancel() { canceled = true }
    override val isCanceled: Boolean get() = canceled
    override var text: String? = null
    override var text2: String? = null
    override var fraction: Double = 0.0
    override var isIndeterminate: Boolean = true
}
