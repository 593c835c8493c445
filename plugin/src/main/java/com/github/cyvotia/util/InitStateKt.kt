package com.github.cyvotia.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.MutableStateFlow as createMutableStateFlow

/**
 * Returns a [Flow] that emits only the values of [InitState.Ready] elements, silently dropping
 * every other [InitState].
 *
 * Equivalent to `filterIsInstance<InitState.Ready<T>>().map { it.value }`.
 *
 * **Caveat:** If the upstream never emits an [InitState.Ready], this flow emits **nothing**.
 *
 * See also:
 * - [InitState] / [filterIsInstance]
 *
 * @receiver A [Flow] of [InitState] values.
 * @return A [Flow] emitting only the values of [InitState.Ready] elements.
 */
fun <T> Flow<InitState<T>>.whenReady(): Flow<T> = filterIsInstance<InitState.Ready<T>>()
    .map { it.value }

/**
 * Creates a [MutableStateFlow] that holds an [InitState].
 *
 * The initial value defaults to [InitState.NotInitialized] so that downstream collectors
 * can distinguish "no value yet" from an unwrapped result.
 *
 * See also:
 * - [InitState.NotInitialized]
 *
 * @param value Initial [InitState] value; defaults to [InitState.NotInitialized].
 * @return A mutable state flow backed by [MutableStateFlow].
 */
fun <T> MutableInitStateFlow(
    value: InitState<T> = InitState.NotInitialized,
): MutableStateFlow<InitState<T>> = createMutableStateFlow(value)

/**
 * Convenience overload that wraps a plain [value] in [InitState.Ready].
 *
 * @param value Initial plain value.
 */
fun <T> MutableInitStateFlow(value: T): MutableStateFlow<InitState<T>> =
    createMutableStateFlow(InitState.Ready(value))

/**
 * Lifts a [StateFlow] of plain values into a [StateFlow] wrapping every value in [InitState.Ready].
 *
 * Convenience wrapper around [mapState] with a `{ InitState.Ready(it) }` transform, useful when
 * bridging a plain [StateFlow] into the [InitState] lifecycle.
 *
 * See also:
 * - [mapState]
 * - [InitState.Ready]
 *
 * @receiver A [StateFlow] of plain values.
 * @return A [StateFlow] emitting [InitState.Ready] values.
 */
fun <T> StateFlow<T>.asInitStateFlow(): StateFlow<InitState<T>> = mapState { InitState.Ready(it) }

/**
 * Combines two [StateFlow]s of [InitState] into one via [combineStates], using [InitState.lift]
 * to apply [combiner] to the unwrapped values.
 *
 * See also:
 * - [combineStates]
 * - [InitState.lift]
 *
 * @param f1        First source.
 * @param f2        Second source.
 * @param combiner  Function combining the two unwrapped values.
 */
fun <T1, T2, R> combineInitStates(
    f1: StateFlow<InitState<T1>>,
    f2: StateFlow<InitState<T2>>,
    combiner: (T1, T2) -> R,
): StateFlow<InitState<R>> = combineStates(f1, f2, combiner = InitState.lift(combiner))

/**
 * Three-source variant of [combineInitStates]; semantics match the two-source overload.
 */
fun <T1, T2, T3, R> combineInitStates(
    f1: StateFlow<InitState<T1>>,
    f2: StateFlow<InitState<T2>>,
    f3: StateFlow<InitState<T3>>,
    combiner: (T1, T2, T3) -> R,
): StateFlow<InitState<R>> = combineStates(f1, f2, f3, combiner = InitState.lift(combiner))
