// Stand-in for org.jetbrains.concurrency.Promise: a plain host implementation, not the real platform.
package org.jetbrains.concurrency

import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import java.util.function.Function

interface Promise<T> {
    enum class State { PENDING, SUCCEEDED, REJECTED }

    fun getState(): State
    val isSucceeded: Boolean get() = getState() == State.SUCCEEDED
    val isRejected: Boolean get() = getState() == State.REJECTED

    fun <R> then(done: Function<in T, out R>): Promise<R>
    fun <R> thenAsync(done: Function<in T, out Promise<R>>): Promise<R>
    fun onSuccess(handler: Consumer<in T>): Promise<T>
    fun onError(errorHandler: Consumer<in Throwable>): Promise<T>
    fun onProcessed(processed: Consumer<in T?>): Promise<T>
    /**
     * This stub ignores child and just returns this; in the IntelliJ Platform, processed settles
     * child with this promise's result or error.
     */
    fun processed(child: Promise<in T>): Promise<T> = this

    @Throws(java.util.concurrent.TimeoutException::class, java.util.concurrent.ExecutionException::class)
    fun blockingGet(timeout: Int, timeUnit: TimeUnit): T?

    @Throws(java.util.concurrent.TimeoutException::class, java.util.concurrent.ExecutionException::class)
    fun blockingGet(timeout: Int): T? = blockingGet(timeout, TimeUnit.MILLISECONDS)
}
