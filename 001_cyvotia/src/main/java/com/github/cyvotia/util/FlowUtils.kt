/*
 * Offers helpers for collecting flows in a scope and for deriving read-only StateFlows from other
 * StateFlows. mapState and combineStates each build a DerivedStateFlow from two parts: a getter
 * that recomputes the result from the sources' current values, and a flow that applies the same
 * mapper or combiner to their emissions.
 */
package com.github.cyvotia.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * Cancelling the returned Job stops the collection; each element is passed to the observer in
 * turn.
 */
fun <T> Flow<T>.subscribe(scope: CoroutineScope, observer: suspend (T) -> Unit): Job = onEach { observer(it) }.launchIn(scope)

fun <T, R> StateFlow<T>.mapState(mapper: (T) -> R): StateFlow<R> = DerivedStateFlow(getter = { value.mapper() }, flow = map { it.mapper() })

/**
 * Pairs the two current values, first value from f1.
 */
fun <T1, T2> combineStates(f1: StateFlow<T1>, f2: StateFlow<T2>): StateFlow<Pair<T1, T2>> = combineStates(f1, f2) { a, b -> a to b }

fun <T1, T2, R> combineStates(f1: StateFlow<T1>, f2: StateFlow<T2>, combiner: (T1, T2) -> R): StateFlow<R> = DerivedStateFlow(getter = { combiner(f1.value, f2.value) }, flow = combine(f1,f2) { a, b -> combiner(a, b) })

fun <T1, T2, T3, R> combineStates(f1: StateFlow<T1>, f2: StateFlow<T2>, f3: StateFlow<T3>, combiner: (T1, T2, T3) -> R): StateFlow<R> = DerivedStateFlow(getter = { combiner(f1.value, f2.value, f3.value) }, flow = combine(f1,f2, f3) { a, b, c -> combiner(a, b, c) })
