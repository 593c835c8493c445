/*
 * Builds StateFlows derived from one, two or three source StateFlows. Each mapper or combiner is
 * wrapped once in a Memoized instance. DerivedStateFlow receives that wrapper in two forms: a
 * getter applied to the sources' current values, and a Flow applied on each emission. The memoize
 * overloads adapt typed functions to Memoized's fixed four-slot signature.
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
 * Shared array passed as the trailing slot by every memoize adapter, since none takes more than
 * three arguments.
 */
private val EMPTY_ARGS = arrayOf<Any?>()

/**
 * Runs observer for each emitted value in a coroutine launched in scope; cancelling the returned
 * Job stops the collection.
 */
fun <T> Flow<T>.subscribe(scope: CoroutineScope, observer: suspend (value: T) -> Unit): Job =
  this.onEach(observer).launchIn(scope)

fun <T, R> StateFlow<T>.mapState(mapper: (value: T) -> R): StateFlow<R> {
  // One memoized instance backs both the synchronous value getter and the mapped flow, so both
  // paths call the same Memoized.
  val memoized = memoize(mapper)
  return DerivedStateFlow(
    { memoized(value) },
    map(memoized)
  )
}

fun <T1, T2> combineStates(f1: StateFlow<T1>, f2: StateFlow<T2>) =
  combineStates(f1, f2) { v1, v2 -> Pair(v1, v2) }

fun <T1, T2, T3> combineStates(f1: StateFlow<T1>, f2: StateFlow<T2>, f3: StateFlow<T3>) =
  combineStates(f1, f2, f3) { v1, v2, v3 -> Triple(v1, v2, v3) }

fun <T1, T2, R> combineStates(f1: StateFlow<T1>, f2: StateFlow<T2>, combiner: (v1: T1, v2: T2) -> R): StateFlow<R> {
  val memoized = memoize(combiner)
  return DerivedStateFlow(
    { memoized(f1.value, f2.value) },
    combine(f1, f2, memoized)
  )
}

fun <T1, T2, T3, R> combineStates(
  f1: StateFlow<T1>,
  f2: StateFlow<T2>,
  f3: StateFlow<T3>,
  combiner: (v1: T1, v2: T2, v3: T3) -> R
): StateFlow<R> {
  val memoized = memoize(combiner)
  return DerivedStateFlow(
    { memoized(f1.value, f2.value, f3.value) },
    combine(f1, f2, f3, memoized)
  )
}

// Unused argument slots are padded with null.
@Suppress("UNCHECKED_CAST")
private fun <T, R> memoize(fn: (T) -> R) =
  memoizeN(1) { p1, _, _, _ -> fn(p1 as T) }
    .let { m -> { v: T -> m(v, null, null, EMPTY_ARGS) } }

@Suppress("UNCHECKED_CAST")
private fun <T1, T2, R> memoize(fn: (T1, T2) -> R) =
  memoizeN(2) { p1, p2, _, _ -> fn(p1 as T1, p2 as T2) }
    .let { m -> { v1: T1, v2: T2 -> m(v1, v2, null, EMPTY_ARGS) } }

@Suppress("UNCHECKED_CAST")
private fun <T1, T2, T3, R> memoize(fn: (T1, T2, T3) -> R) =
  memoizeN(3) { p1, p2, p3, _ -> fn(p1 as T1, p2 as T2, p3 as T3) }
    .let { m -> { v1: T1, v2: T2, v3: T3 -> m(v1, v2, v3, EMPTY_ARGS) } }

private fun <R> memoizeN(arity: Int, fn: (Any?, Any?, Any?, Array<out Any?>) -> R): (Any?, Any?, Any?, Array<out Any?>) -> R =
  Memoized(arity, fn)
