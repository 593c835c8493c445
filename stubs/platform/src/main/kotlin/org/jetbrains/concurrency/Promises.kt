// Stand-in for org.jetbrains.concurrency.Promises: a plain host implementation, not the real platform.
@file:JvmName("Promises")
package org.jetbrains.concurrency

import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

fun <T> resolvedPromise(result: T): Promise<T> = AsyncPromise<T>().also { it.setResult(result) }

fun <T> resolvedPromise(): Promise<T> = AsyncPromise<T>().also { it.setResult(null) }

fun <T> resolvedCancellablePromise(result: T): CancellablePromise<T> = AsyncPromise<T>().also { it.setResult(result) }

fun <T> rejectedPromise(error: String): Promise<T> = AsyncPromise<T>().also { it.setError(error) }

fun <T> rejectedPromise(error: Throwable): Promise<T> = AsyncPromise<T>().also { it.setError(error) }

fun <T> rejectedPromise(): Promise<T> = rejectedPromise("rejected")

fun <T> rejectedCancellablePromise(error: String): CancellablePromise<T> = AsyncPromise<T>().also { it.setError(error) }

fun <T> runAsync(action: () -> T): Promise<T> {
    val p = AsyncPromise<T>()
    com.intellij.util.concurrency.AppExecutorUtil.getAppExecutorService().execute {
        try { p.setResult(action()) } catch (t: Throwable) { p.setError(t) }
    }
    return p
}

fun <T> CompletableFuture<T>.asPromise(): Promise<T> {
    val p = AsyncPromise<T>()
    whenComplete { v, e ->
        if (e != null) p.setError(if (e is java.util.concurrent.CompletionException && e.cause != null) e.cause!! else e) else p.setResult(v)
    }
    return p
}

fun <T> CompletableFuture<T>.asCancellablePromise(): CancellablePromise<T> = asPromise() as CancellablePromise<T>

suspend fun <T> Promise<T>.await(): T = suspendCancellableCoroutine { c ->
    onSuccess { c.resume(it) }
    onError { c.resumeWithException(it) }
    if (this is CancellablePromise<*>) c.invokeOnCancellation { this.cancel() }
}
