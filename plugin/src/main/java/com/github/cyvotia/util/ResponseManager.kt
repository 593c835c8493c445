package com.github.cyvotia.util

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Pairs answers with the callers waiting for them, by key. An answer sent before anyone waits is
 * kept until it is awaited; a cancelled wait ends with a CancellationException for the waiter.
 * Works only between startup() and shutdown().
 */
class ResponseManager<K : Any, V>(private val coroutineScope: CoroutineScope) {
    private val mutex = Mutex()
    private val pending = HashMap<K, CompletableDeferred<V>>()

    @Volatile
    private var running = false

    fun startup() {
        running = true
    }

    fun shutdown() {
        running = false
        synchronized(pending) {
            pending.values.forEach { it.cancel() }
            pending.clear()
        }
    }

    fun isRunning(): Boolean = running && coroutineScope.coroutineContext[kotlinx.coroutines.Job]?.isActive != false

    private suspend fun deferred(key: K): CompletableDeferred<V> = mutex.withLock {
        synchronized(pending) { pending.getOrPut(key) { CompletableDeferred() } }
    }

    private fun remove(key: K) {
        synchronized(pending) { pending.remove(key) }
    }

    suspend fun sendResponse(key: K, value: V) {
        if (!running) return
        deferred(key).complete(value)
    }

    suspend fun awaitResponse(key: K): V {
        val deferred = deferred(key)
        try {
            return deferred.await()
        } finally {
            remove(key)
        }
    }

    suspend fun awaitResponseOrNull(key: K, timeout: Long): V? {
        val deferred = deferred(key)
        try {
            return withTimeoutOrNull(timeout) { deferred.await() }
        } finally {
            remove(key)
        }
    }

    suspend fun cancelAwaitingJob(key: K) {
        val deferred = mutex.withLock { synchronized(pending) { pending.remove(key) } }
        deferred?.cancel()
    }
}
