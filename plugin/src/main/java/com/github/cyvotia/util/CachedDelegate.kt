/*
 * Caches the result of getter for validUntil and recomputes it on the first read after expiry. It
 * works both as a property delegate and through a direct getValue call.
 */
package com.github.cyvotia.util

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.time.Duration

/**
 * A read-only property (by delegation) that lazily caches its value, using a fixed timer to decide
 * when to recompute it.
 *
 * The delegate takes a simple [getter] lambda and executes it when the cached value is
 * missing or older than [validUntil].
 */
class CachedDelegate<T> internal constructor(
    private val validUntil: Duration,
    private val getter: () -> T) : ReadOnlyProperty<Any?, T> {
    private companion object {
        /**
         * A private sentinel that no getter result can equal, so even a null result counts as
         * cached.
         */
        private val UNINITIALIZED = Any()
    }

    /** Keep them thread-consistent, but keep them cheap and atomic. */
    @Volatile
    private var expireTime: Long = 0

    @Volatile
    private var _value: Any? = UNINITIALIZED

    fun getValue(): T {
        val currentTime = System.currentTimeMillis()
        // Avoid synchronizing if the condition passes unchanged. That's the most common case.
        // However, we'll do it again within the lock in case another thread changed it.
        if (_value === UNINITIALIZED || currentTime > expireTime) {
            // Double-checked locking, so only one thread runs getter per expiry while the others
            // wait and reuse its result.
            synchronized(this) {
                // Check it again, in case it changed while we were waiting for the lock.
                if (_value === UNINITIALIZED || currentTime > expireTime) {
                    _value = getter()
                    // The expiry counts from when the read started, not from when getter finished;
                    // if getter throws, nothing is stored and the next read retries.
                    expireTime = currentTime + validUntil.inWholeMilliseconds
                }
            }
        }
        @Suppress("UNCHECKED_CAST")
        return _value as T
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = getValue()
}
