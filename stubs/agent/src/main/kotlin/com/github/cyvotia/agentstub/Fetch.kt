// Stand-in for the real agent: HTTP requests made through the IDE (`copilot/fetch`, the body by `$/progress`).
package com.github.cyvotia.agentstub

import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Asks the plugin to make an HTTP request (`copilot/fetch` with url, method, headers, body, timeout and a
 * work-done token); the plugin answers with status and headers and sends the body as `$/progress`
 * notifications `{token, value: {kind: "report", chunk}}` ended by `{kind: "end"}` (with `error` on failure).
 */
class Fetch(private val server: Server) {
    class Response(val status: Int, val headers: JsonObject?, val body: String)

    private class Pending {
        val body = StringBuilder()
        val end = CompletableFuture<String?>()
    }

    private val pending = ConcurrentHashMap<String, Pending>()

    fun register() {
        server.onNotification("\$/progress") { params ->
            val p = params.asObj()
            val entry = p.str("token")?.let { pending[it] } ?: return@onNotification
            val value = p.obj("value")
            when (value.str("kind")) {
                "report" -> synchronized(entry) { entry.body.append(value.str("chunk").orEmpty()) }
                "end" -> entry.end.complete(value.str("error"))
            }
        }
    }

    /** GETs [url] through the plugin; completes with the whole body once it has ended. Never blocks the caller. */
    fun get(url: String, timeoutMs: Int = 30_000): CompletableFuture<Response> {
        val token = "fetch-" + UUID.randomUUID()
        val entry = Pending()
        pending[token] = entry
        val params = obj("url" to url, "method" to "GET", "headers" to obj(), "timeout" to timeoutMs, "workDoneToken" to token)
        return server.request("copilot/fetch", params).thenCompose { result ->
            val r = result.asObj()
            // No headers: the request failed before any response (the plugin answers 500), so no body follows.
            if (r.obj("headers")?.size() == 0) entry.end.complete(null)
            entry.end.completeOnTimeout("no end of the body within $timeoutMs ms", timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .thenApply { error ->
                    if (error != null) throw RpcException(ErrorCodes.INTERNAL_ERROR, "Fetching $url failed: $error")
                    Response(r.int("status") ?: 0, r.obj("headers"), synchronized(entry) { entry.body.toString() })
                }
        }.whenComplete { _, _ -> pending.remove(token) }
    }
}
