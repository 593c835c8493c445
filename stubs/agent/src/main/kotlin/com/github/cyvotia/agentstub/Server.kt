// Stand-in for the real agent: the JSON-RPC 2.0 endpoint (dispatch, answers, requests to the client).
package com.github.cyvotia.agentstub

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

typealias RequestHandler = (params: JsonElement?) -> Any?
typealias NotificationHandler = (params: JsonElement?) -> Unit

/**
 * Reads messages one after another and answers them in order. A request is answered with the
 * handler's result (when that is a CompletableFuture, once it completes); an unknown request with
 * -32601, so the client never waits forever.
 */
class Server(private val reader: MessageReader, private val writer: MessageWriter, private val log: (String) -> Unit) {
    private val requests = HashMap<String, RequestHandler>()
    private val notifications = HashMap<String, NotificationHandler>()
    private val pendingClientRequests = ConcurrentHashMap<String, CompletableFuture<JsonElement?>>()
    private val nextClientRequestId = AtomicInteger(1)

    /** Called after each handled request, with its method and the time taken. */
    var afterRequest: (method: String, millis: Long, error: RpcException?) -> Unit = { _, _, _ -> }

    /** Decides whether a request may run now; throws an RpcException otherwise. */
    var gate: (method: String) -> Unit = {}

    @Volatile
    var running = true

    private val afterResponse = ArrayList<() -> Unit>()

    /** Runs [action] once the answer to the request being handled has been written. */
    fun afterResponse(action: () -> Unit) {
        afterResponse.add(action)
    }

    fun onRequest(method: String, handler: RequestHandler) {
        requests[method] = handler
    }

    fun onNotification(method: String, handler: NotificationHandler) {
        notifications[method] = handler
    }

    fun notify(method: String, params: Any?) {
        writer.write(gson.toJson(obj("jsonrpc" to "2.0", "method" to method, "params" to params)))
    }

    /** Sends a request to the client; the future completes with the client's result (or fails with its error). */
    fun request(method: String, params: Any?): CompletableFuture<JsonElement?> {
        val id = "agent-" + nextClientRequestId.getAndIncrement()
        val future = CompletableFuture<JsonElement?>()
        pendingClientRequests[id] = future
        writer.write(gson.toJson(obj("jsonrpc" to "2.0", "id" to id, "method" to method, "params" to params)))
        return future
    }

    fun run() {
        while (running) {
            val body = reader.read() ?: break
            val message = try {
                JsonParser.parseString(body).asObj() ?: throw IllegalStateException("not an object")
            } catch (e: Exception) {
                respondError(JsonNull.INSTANCE, RpcException(ErrorCodes.PARSE_ERROR, "cannot parse message: ${e.message}"))
                continue
            }
            handle(message)
        }
    }

    private fun handle(message: JsonObject) {
        val method = message.str("method")
        val id = message.get("id")
        val params = message.get("params")
        when {
            method == null && id != null -> answerFromClient(id, message)
            method == null -> respondError(JsonNull.INSTANCE, RpcException(ErrorCodes.INVALID_REQUEST, "message without method"))
            id == null || id.isJsonNull -> handleNotification(method, params)
            else -> handleRequest(id, method, params)
        }
    }

    private fun handleNotification(method: String, params: JsonElement?) {
        val handler = notifications[method]
        if (handler == null) {
            log("ignored notification $method")
            return
        }
        try {
            handler(params)
        } catch (e: Exception) {
            log("notification $method failed: $e")
        }
    }

    private fun handleRequest(id: JsonElement, method: String, params: JsonElement?) {
        val started = System.currentTimeMillis()
        var error: RpcException? = null
        try {
            gate(method)
            val handler = requests[method] ?: throw RpcException(ErrorCodes.METHOD_NOT_FOUND, "Unhandled method $method")
            val result = handler(params)
            if (result is CompletableFuture<*>) {
                result.whenComplete { value, e -> answerLater(id, method, value, e) }
            } else {
                writer.write(gson.toJson(obj("jsonrpc" to "2.0", "id" to id, "result" to result)))
            }
        } catch (e: RpcException) {
            error = e
            respondError(id, e)
        } catch (e: Exception) {
            error = RpcException(ErrorCodes.INTERNAL_ERROR, "$method failed: $e")
            log("request $method failed: $e")
            respondError(id, error)
        }
        afterRequest(method, System.currentTimeMillis() - started, error)
        val actions = afterResponse.toList()
        afterResponse.clear()
        if (error == null) actions.forEach { it() }
    }

    /** Answers a request whose handler returned a future (work that waits on the client), once it is done. */
    private fun answerLater(id: JsonElement, method: String, value: Any?, e: Throwable?) {
        val cause = (e as? java.util.concurrent.CompletionException)?.cause ?: e
        when (cause) {
            null -> writer.write(gson.toJson(obj("jsonrpc" to "2.0", "id" to id, "result" to value)))
            is RpcException -> respondError(id, cause)
            else -> respondError(id, RpcException(ErrorCodes.INTERNAL_ERROR, "$method failed: $cause")).also { log("request $method failed: $cause") }
        }
    }

    private fun respondError(id: JsonElement, e: RpcException) {
        val err = obj("code" to e.code, "message" to (e.message ?: ""))
        if (e.data != null) err.add("data", e.data)
        writer.write(gson.toJson(obj("jsonrpc" to "2.0", "id" to id, "error" to err)))
    }

    private fun answerFromClient(id: JsonElement, message: JsonObject) {
        val future = pendingClientRequests.remove(if (id.isJsonPrimitive) id.asString else id.toString())
        if (future == null) {
            log("answer for unknown request $id")
            return
        }
        val error = message.obj("error")
        if (error != null) {
            future.completeExceptionally(RpcException(error.int("code") ?: ErrorCodes.INTERNAL_ERROR, error.str("message") ?: ""))
        } else {
            future.complete(message.get("result"))
        }
    }
}
