/*
 * Runs each request once after its delay on one shared daemon thread, passing Swing-thread
 * requests on through invokeLater. Disposal cancels pending requests without interrupting running
 * ones.
 */
package com.intellij.util
// Stand-in for the IntelliJ Platform's Alarm: requests run once after their delay on the Swing thread or a pooled thread, not the real platform.
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

class Alarm(private val threadToUse: ThreadToUse, parentDisposable: Disposable?) : Disposable {
    enum class ThreadToUse { SWING_THREAD, POOLED_THREAD }

    private val requests = mutableListOf<ScheduledFuture<*>>()

    init {
        if (parentDisposable != null) Disposer.register(parentDisposable, this)
    }

    fun addRequest(request: Runnable, delayMillis: Int) {
        val task = Runnable { if (threadToUse == ThreadToUse.SWING_THREAD) SwingUtilities.invokeLater(request) else request.run() }
        synchronized(requests) { requests.removeIf { it.isDone }; requests.add(scheduler.schedule(task, delayMillis.toLong(), TimeUnit.MILLISECONDS)) }
    }

    fun cancelAllRequests(): Int = synchronized(requests) { requests.count { it.cancel(false) }.also { requests.clear() } }

    override fun dispose() {
        cancelAllRequests()
    }

    private companion object {
        val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "Alarm").apply { isDaemon = true } }
    }
}
