// Stand-in for the real agent: whether chat can be used (`conversation/preconditions` and its notification).
package com.github.cyvotia.agentstub

import com.google.gson.JsonObject

/**
 * Chat's preconditions from the sign-in state: the token and chat are "ok" for a signed-in user (the free
 * plan includes chat) and "failed" otherwise; the stand-in model is local, so it is always reachable.
 * Those that the account's `failedPreconditions` name fail.
 */
class Preconditions(private val server: Server, private val auth: Auth) {
    fun register() {
        server.onRequest("conversation/preconditions") { current() }
    }

    fun current(): JsonObject {
        val signedIn = auth.user != null
        val failed = auth.account.arr("failedPreconditions")?.map { it.asString }.orEmpty()
        fun status(type: String, ok: Boolean) = if (ok && type !in failed) OK else FAILED
        val results = listOf(
            obj("type" to "token", "status" to status("token", signedIn)),
            obj("type" to "chat_enabled", "status" to status("chat_enabled", signedIn)),
            obj("type" to "reachability", "status" to status("reachability", true), "details" to emptyList<Any>()),
        )
        return obj("status" to if (results.all { it.str("status") == OK }) OK else FAILED, "results" to results)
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
