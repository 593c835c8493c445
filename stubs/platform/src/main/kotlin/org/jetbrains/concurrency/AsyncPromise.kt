// Stand-in for org.jetbrains.concurrency.AsyncPromise: a plain host implementation, not the real platform.
package org.jetbrains.concurrency

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import java.util.function.Function

/** A promise completed by [setResult] / [setError], backed by a CompletableFuture. */
open class AsyncPromise<T> : CancellablePromise<T> {
    private val f = CompletableFuture<T>()

    fun asCompletableFuture(): CompletableFuture<T> = f

    override fun getState(): Promise.State = when {
        !f.isDone -> Promise.State.PENDING
        f.isCompletedExceptionally -> Promise.State.REJECTED
        else -> Promise.State.SUCCEEDED
    }

    open fun setResult(t: T?) {
        @Suppress("UNCHECKED_CAST")
        f.complete(t as T)
    }

    open fun setError(error: Throwable): Boolean = f.completeExceptionally(error)

    open fun setError(error: String): Boolean = setError(RuntimeException(error))

    override fun cancel() { cancel(true) }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean = f.cancel(mayInterruptIfRunning)

    override fun isCancelled(): Boolean = f.isCancelled

    override fun isDone(): Boolean = f.isDone

    override fun get(): T = f.get()

    override fun get(timeout: Long, unit: TimeUnit): T = f.get(timeout, unit)

    private fun unwrap(e: Throwable): Throwable = if (e is java.util.concurrent.CompletionException && e.cause != null) e.cause!! else e

    override fun <R> then(done: Function<in T, out R>): Promise<R> {
        val p = AsyncPromise<R>()
        f.whenComplete { v, e -> if (e != null) p.setError(unwrap(e)) else try { p.setResult(done.apply(v)) } catch (t: Throwable) { p.setError(t) } }
        return p
    }

    override fun <R> thenAsync(done: Function<in T, out Promise<R>>): Promise<R> {
        val p = AsyncPromise<R>()
        f.whenComplete { v, e ->
            if (e != null) p.setError(unwrap(e))
            else try {
                done.apply(v).onSuccess { p.setResult(it) }.onError { p.setError(it) }
            } catch (t: Throwable) { p.setError(t) }
        }
        return p
    }

    override fun onSuccess(handler: Consumer<in T>): Promise<T> {
        f.thenAccept { handler.accept(it) }
        return this
    }

    override fun onError(errorHandler: Consumer<in Throwable>): Promise<T> {
        f.whenComplete { _, e -> if (e != null) errorHandler.accept(unwrap(e)) }
        return this
    }

    override fun onProcessed(processed: Consumer<in T?>): Promise<T> {
        f.whenComplete { v, _ -> processed.accept(v) }
        return this
    }

    override fun blockingGet(timeout: Int, timeUnit: TimeUnit): T? = try {
        f.get(timeout.toLong(), timeUnit)
    } catch (e: ExecutionException) {
        throw e
    } catch (e: CancellationException) {
        null
    }
}
