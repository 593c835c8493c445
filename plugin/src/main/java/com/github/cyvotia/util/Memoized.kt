package com.github.cyvotia.util

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * A memoized multi-arity function wrapper that caches the result of the last invocation.
 *
 * This class caches the most recent function call arguments and result. If subsequent
 * calls use the same arguments, the cached result is returned without re-executing
 * the function. Thread-safe double-checked locking optimizes for read-heavy workloads.
 *
 * Works with functions of any arity by storing arguments in a generic Array.
 *
 * Thread-safety: Cache validation and updates use ReentrantReadWriteLock for correctness.
 * The combination of volatile cache field and ReadWriteLock ensures memory visibility
 * and write exclusivity.
 *
 * **Warning:** Memoization may introduce memory leaks if cached values are large or contain
 * references to other objects. Use appropriately and be aware of object lifecycle implications.
 *
 * @param R The return type of the memoized function
 * @property arity The number of parameters the function accepts
 * @property fn The function to memoize
 */
internal class Memoized<R>(
    private val arity: Int,
    private val fn: (Any?, Any?, Any?, Array<out Any?>) -> R,
) : (Any?, Any?, Any?, Array<out Any?>) -> R {
    // Cache format: [arg0, arg1, ..., result]
    // The element at the arity position holds the result, or NOT_INITIALIZED before the first call
    @Volatile
    private var cache: Array<Any?> = Array(arity + 1) { if (it == arity) NOT_INITIALIZED else null }
    /**
     * Fair mode hands the lock to waiting threads in roughly arrival order, so a stream of readers
     * cannot starve a thread waiting to refresh the cache.
     */
    private val lock = ReentrantReadWriteLock(true)

    private fun isCacheValid(snapshot: Array<Any?>, a0: Any?, a1: Any?, a2: Any?, overflow: Array<out Any?>): Boolean {
        // The sentinel check comes first so that all-null arguments never match the null-filled
        // slots before the first call.
        if (snapshot[arity] === NOT_INITIALIZED) return false
        // Identity is tried before equals as a cheap shortcut; Kotlin's != is null-safe, so null
        // arguments compare correctly.
        if (arity >= 1 && snapshot[0] !== a0 && snapshot[0] != a0) return false
        if (arity >= 2 && snapshot[1] !== a1 && snapshot[1] != a1) return false
        if (arity >= 3 && snapshot[2] !== a2 && snapshot[2] != a2) return false
        for (i in overflow.indices) {
            // Overflow argument i is stored at cache index 3 + i, after the three fixed slots.
            val ci = 3 + i
            if (snapshot[ci] !== overflow[i] && snapshot[ci] != overflow[i]) return false
        }
        return true
    }

    override fun invoke(a0: Any?, a1: Any?, a2: Any?, overflow: Array<out Any?>): R {
        // Fast path: check cache with read lock
        lock.read {
            if (isCacheValid(cache, a0, a1, a2, overflow)) {
                @Suppress("UNCHECKED_CAST")
                return cache[arity] as R
            }
        }

        // Slow path: acquire write lock and recheck
        lock.write {
            // Recheck, because another thread may have cached the same arguments between releasing
            // the read lock and taking this write lock.
            if (isCacheValid(cache, a0, a1, a2, overflow)) {
                @Suppress("UNCHECKED_CAST")
                return cache[arity] as R
            }

            // Execute function and update cache
            val result = fn(a0, a1, a2, overflow)
            // A fresh array is published by one volatile write, so a snapshot never mixes old and
            // new arguments.
            val newCache = Array<Any?>(arity + 1) { null }
            if (arity >= 1) newCache[0] = a0
            if (arity >= 2) newCache[1] = a1
            if (arity >= 3) newCache[2] = a2
            if (overflow.isNotEmpty()) {
                overflow.copyInto(newCache, destinationOffset = 3)
            }
            newCache[arity] = result
            cache = newCache
            return result
        }
    }

    companion object {
        /**
         * A private sentinel that no result can equal, so a null result is still cached.
         */
        private val NOT_INITIALIZED = Any()
    }
}
