/*
 * Adapts a value getter and a separate Flow into a StateFlow. value and replayCache call getValue
 * on every access, while each collector gets its own stateIn-backed stream of the flow's distinct
 * emissions.
 */
package com.github.cyvotia.util

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn

/**
 * A StateFlow whose value is read through the given [getValue] method,
 * while collectors receive the distinct values emitted by [flow].
 */
@OptIn(InternalCoroutinesApi::class)
internal class DerivedStateFlow<T>(private val getValue: () -> T, private val flow: Flow<T>) : StateFlow<T> {
    override val replayCache: List<T>
        get() = listOf(this.value)

    override val value: T
        get() {
            return getValue()
        }

    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        // Collection never completes; the derived state lives in a scope
        // that ends when the collecting coroutine is cancelled.
        coroutineScope {
            // stateIn suspends until flow emits its first value, and distinctUntilChanged drops
            // consecutive duplicates before collectors see them.
            val stateFlow = flow.distinctUntilChanged().stateIn(this)
            stateFlow.collect(collector)
        }
    }
}
