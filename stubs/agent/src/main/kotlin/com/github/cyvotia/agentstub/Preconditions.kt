// Stand-in for the real agent: whether chat can be used (`conversation/preconditions` and its notification).
package com.github.cyvotia.agentstub

import com.google.gson.JsonObject

/**
 * Chat's preconditions from the sign-in state: the token and chat are "ok" for a signed-in user (the free
 * plan includes chat) and "failed" otherwise; the stand-in model is local, so it is always reachable.
 */
class Preconditions(private val server: Server, private val auth: Auth) {
    fun register() {
        server.onRequest("conversation/preconditions") { current() }
    }

    fun current(): JsonObject {
        val signedIn = auth.user != null
        val status = if (signedIn) OK else FAILED
        return obj(
            "status" to status,
            "results" to listOf(
                obj("type" to "token", "status" to status),
                obj("type" to "chat_enabled", "status" to status),
                obj("type" to "reachability", "status" to OK, "details" to emptyList<Any>()),
            ),
        )
    }

    /** Tells the client the preconditions now (after the sign-in state changed). */
    fun sendNotification() {
        server.notify("conversation/preconditionsNotification", current())
    }

    companion object {
        const val OK = "ok"
        const val FAILED = "failed"
    }
}
