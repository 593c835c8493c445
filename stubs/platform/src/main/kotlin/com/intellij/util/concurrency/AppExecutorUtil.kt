// Stand-in for the IntelliJ Platform's AppExecutorUtil: a plain host implementation, not the real platform.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object AppExecutorUtil {
    private fun factory(name: String): ThreadFactory {
        val n = AtomicInteger()
        return ThreadFactory { r -> Thread(r, "$name ${n.incrementAndGet()}").apply { isDaemon = true } }
    }

    private val pool: ExecutorService by lazy { Executors.newCachedThreadPool(factory("ApplicationImpl pooled thread")) }
    private val scheduled: ScheduledExecutorService by lazy { Executors.newScheduledThreadPool(2, factory("AppScheduledExecutor")) }

    @JvmStatic
    fun getAppExecutorService(): ExecutorService = pool

    @JvmStatic
    fun getAppScheduledExecutorService(): ScheduledExecutorService = scheduled

    @JvmStatic
    fun createBoundedApplicationPoolExecutor(name: String, maxThreads: Int): ExecutorService =
        ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS, LinkedBlockingQueue(), factory(name)).apply { allowCoreThreadTimeOut(true) }

    /**
     * The backend executor is ignored in this stub; tasks run on threads of its own, whereas the
     * platform runs bounded executors on the given backend executor.
     */
    @JvmStatic
    fun createBoundedApplicationPoolExecutor(name: String, backendExecutor: java.util.concurrent.Executor, maxThreads: Int): ExecutorService =
        createBoundedApplicationPoolExecutor(name, maxThreads)

    @JvmStatic
    fun createBoundedScheduledExecutorService(name: String, maxThreads: Int): ScheduledExecutorService =
        Executors.newScheduledThreadPool(maxThreads, factory(name))
}
