// Stand-in for the IntelliJ Platform's BackgroundTaskUtil: a plain host implementation, not the real platform.
package com.intellij.openapi.progress.util

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.Disposable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object BackgroundTaskUtil {
    /** Computes on a pooled thread; null (and the computation cancelled) when it takes longer than [waitMillis]. */
    @JvmStatic
    fun <T> tryComputeFast(backgroundTask: (ProgressIndicator) -> T, waitMillis: Long): T? {
        val indicator = EmptyProgressIndicator()
        val f = com.intellij.util.concurrency.AppExecutorUtil.getAppExecutorService().submit<T> { backgroundTask(indicator) }
        return try {
            f.get(waitMillis, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            indicator.cancel(); f.cancel(true); null
        } catch (_: Exception) {
            null
        }
    }

    @JvmStatic
    fun executeOnPooledThread(parent: Disposable, runnable: Runnable): ProgressIndicator {
        val indicator = EmptyProgressIndicator()
        Disposer.register(parent) { indicator.cancel() }
        com.intellij.util.concurrency.AppExecutorUtil.getAppExecutorService().execute { if (!indicator.isCanceled) runnable.run() }
        return indicator
    }
}
