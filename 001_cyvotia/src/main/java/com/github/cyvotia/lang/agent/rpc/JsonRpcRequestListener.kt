/*
 * Builds JsonRpcRequestListener objects from plain functions. The suspending overload runs its
 * handler as a future in the given scope and passes the result to the Promise-based overload.
 * Types default to the erased reified classes, so generic payloads should pass types built with
 * typeOf.
 */
package com.github.cyvotia.lang.agent.rpc

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.asPromise
import java.lang.reflect.Type

/**
 * Creates a listener that answers each received request with the Promise returned by the handler.
 *
 * @param requestType The type of the request.
 * @param responseType The type of the response.
 * @param handler The function that will be called when the request is received.
 */
inline fun <reified I : Any, reified O : Any> jsonRpcRequestListener(
    requestType: Type = I::class.java,
    responseType: Type = O::class.java,
    noinline handler: (params: I) -> Promise<O>,
): JsonRpcRequestListener<I, O> = object : JsonRpcRequestListener<I, O> {
    override val requestType: Type = requestType
    override val responseType: Type = responseType
    override fun handle(params: I): Promise<O> = handler(params)
}

/**
 * Converts a suspending handler into one returning a Promise, running it in [coroutineScope].
 */
inline fun <reified I : Any, reified O : Any> jsonRpcRequestListener(
    requestType: Type = I::class.java,
    responseType: Type = O::class.java,
    coroutineScope: CoroutineScope,
    noinline handler: suspend (params: I) -> O,
): JsonRpcRequestListener<I, O> {
    // Each request starts its own coroutine in coroutineScope, and the future completes with the
    // handler's result or exception.
    val promiseHandler: (I) -> Promise<O> = { request ->
        coroutineScope.future { handler(request) }.asPromise()
    }
    return jsonRpcRequestListener(requestType, responseType, promiseHandler);
}

/**
 * > `typeOf<T>()` returns the `Type` of the given type parameter T
 *
 * @return The `Type` of T.
 */
inline fun <reified T> typeOf(): Type {
    // The anonymous subclass keeps the full generic type, so List<String> yields a parameterized
    // type rather than the bare List class.
    val type: Type = object : TypeToken<T>() {}.type
    return type
}
