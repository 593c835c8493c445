package com.github.cyvotia.lang.agent.rpc

import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.asPromise

/**
 * Creates a new instance of a request listener for the given call/response type parameters, i.e. request and reply types.
 * The given handler closure is invoked as the request message handler.
 */
inline fun <reified I : Any, reified O : Any> jsonRpcRequestListener(
	requestType: Type = I::class.java,
	responseType: Type = O::class.java,
	noinline handler: (I) -> Promise<O>,
): JsonRpcRequestListener<I, O> {
	return object : JsonRpcRequestListener<I, O> {
		override fun getRequestType() = requestType
		override fun getResponseType() = responseType

		/**
		 * The handler runs synchronously on the caller's thread.
		 */
		override fun handleMessage(request: I): Promise<O> = handler(request)
	}
}
/**
 * Creates a new instance of a request listener for the given call/response type parameters, i.e. request and reply types.
 * The given handler closure is wrapped in a suspend block and called in the given coroutine scope.
 * If a reply recover handler is given, it might be used to return an altered response to the caller.
 */
inline fun <reified I : Any, reified O : Any> jsonRpcRequestListener(
	requestType: Type = I::class.java,
	responseType: Type = O::class.java,
	coroutineScope: CoroutineScope,
	noinline recover: ((Exception) -> O)? = null,
	noinline handler: suspend (I) -> O,
): JsonRpcRequestListener<I, O> {
	return object : JsonRpcRequestListener<I, O> {
		override fun getRequestType() = requestType
		override fun getResponseType() = responseType

		override fun handleMessage(request: I): Promise<O> {
			// Bridges the coroutine's result into the Promise returned to the caller.
			val future = CompletableFuture<O>()

			val job = coroutineScope.launch {
				try {
					future.complete(handler(request))
				} catch (exception: Exception) {
					// a cancellation raised by the recover handler cancels the future and propagates
					val recovered = try {
						if(recover == null) Result.failure(exception) else Result.success(recover(exception))
					} catch (recoverException: Exception) {
						if(recoverException is CancellationException) {
							future.cancel(true)
							throw recoverException
						}
						Result.failure(recoverException)
					}
					recovered
						.onSuccess { future.complete(it) }
						.onFailure {
							// A failure thrown by recover is not passed on; the caller gets the
							// handler's original exception.
							if(exception is CancellationException) future.cancel(true)
							else future.completeExceptionally(exception)
						}
					// Rethrown so the coroutine itself ends cancelled rather than swallowing the
					// cancellation.
					if(exception is CancellationException) throw exception
				}
			}

			// Cancelling the returned promise also cancels the handler coroutine; after normal
			// completion the job is already finishing, so this cancel has no further effect.
			future.whenComplete { _, _ -> job.cancel() }

			return future.asPromise()
		}
	}
}

/**
 * Retrieves Type information for the JVM
 */
inline fun <reified T> typeOf(): Type = object : TypeToken<T>() {}.type
