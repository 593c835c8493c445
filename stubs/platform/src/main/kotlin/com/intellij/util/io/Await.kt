// Stand-in for the IntelliJ Platform's com.intellij.util.io promise await: a plain host implementation, not the real platform.
package com.intellij.util.io

import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.await as awaitPromise

/** Suspends until the promise is done; its error is thrown, and cancelling the caller cancels the promise. */
suspend fun <T> Promise<T>.await(): T = awaitPromise()

/** As [Promise.await], for a promise that is also a future. */
suspend fun <T> org.jetbrains.concurrency.CancellablePromise<T>.await(): T = awaitPromise()

/** Suspends, without blocking the caller's thread, until the future is done; its error is thrown. */
suspend fun <T> java.util.concurrent.Future<T>.await(): T =
    kotlinx.coroutines.runInterruptible(kotlinx.coroutines.Dispatchers.IO) {
        try { get() } catch (e: java.util.concurrent.ExecutionException) { throw e.cause ?: e }
    }
