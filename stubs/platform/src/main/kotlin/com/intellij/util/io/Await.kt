// Stand-in for the IntelliJ Platform's com.intellij.util.io promise await: a plain host implementation, not the real platform.
package com.intellij.util.io

import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.await as awaitPromise

/** Suspends until the promise is done; its error is thrown, and cancelling the caller cancels the promise. */
suspend fun <T> Promise<T>.await(): T = awaitPromise()
