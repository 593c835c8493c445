/*
 * Models a value that is either not yet available or ready, with map and fold to transform or
 * consume it, and lift to turn plain functions into functions over InitState.
 */
package com.github.cyvotia.util

sealed interface InitState<out T> {

  fun <R> map(transform: (T) -> R): InitState<R> = when (this) {
    is NotInitialized -> NotInitialized
    is Ready -> Ready(transform(this.value))
  }

  fun <R> fold(onNotInitialized: () -> R, onReady: (value: T) -> R) = when (this) {
    is NotInitialized -> onNotInitialized()
    is Ready -> onReady(this.value)
  }

  fun asNullable(): T? = fold({ null }, { it })

  data object NotInitialized : InitState<Nothing>
  data class Ready<T>(val value: T) : InitState<T>

  companion object {
    // Yields Ready only when both inputs are Ready; e.g. Ready(2) with NotInitialized gives
    // NotInitialized without calling fn.
    fun <T1, T2, R> lift(fn: (T1, T2) -> R) = { s1: InitState<T1>, s2: InitState<T2> ->
      if (s1 is Ready && s2 is Ready) Ready(fn(s1.value, s2.value))
      else NotInitialized
    }

    fun <T1, T2, T3, R> lift(fn: (T1, T2, T3) -> R) = { s1: InitState<T1>, s2: InitState<T2>, s3: InitState<T3> ->
      if (s1 is Ready && s2 is Ready && s3 is Ready) Ready(fn(s1.value, s2.value, s3.value))
      else NotInitialized
    }
  }
}
