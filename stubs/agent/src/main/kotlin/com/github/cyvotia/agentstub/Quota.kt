// Stand-in for the real agent: the free plan's quota, counted per month (`copilot/checkQuota`).
package com.github.cyvotia.agentstub

import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.time.YearMonth

/**
 * Counts the chat turns and completions asked for in the current month in `quota.json` under the state
 * folder; the free plan allows [CHAT_LIMIT] chat messages and [COMPLETIONS_LIMIT] completions a month, and a
 * request past its limit is refused with the quota error ([QUOTA_EXCEEDED]).
 */
class Quota(private val file: Path, private val auth: Auth) {
    private data class Counts(val month: String, val chat: Int, val completions: Int)

    fun register(server: Server) {
        server.onRequest("copilot/checkQuota") { check() }
    }

    @Synchronized
    fun countChat() = counts().let {
        if (it.chat >= CHAT_LIMIT) throw RpcException(QUOTA_EXCEEDED, "You've reached your monthly chat messages quota. Upgrade your plan or wait for your allowance to renew.")
        save(it.copy(chat = it.chat + 1))
    }

    @Synchronized
    fun countCompletion() = counts().let {
        if (it.completions >= COMPLETIONS_LIMIT) throw RpcException(QUOTA_EXCEEDED, "You've reached your monthly code completions quota. Upgrade your plan or wait for your allowance to renew.")
        save(it.copy(completions = it.completions + 1))
    }

    @Synchronized
    private fun check(): Any {
        if (auth.user == null) throw RpcException(Agent.NOT_SIGNED_IN, "Not signed in")
        val c = counts()
        return obj(
            "chat" to quota(CHAT_LIMIT, c.chat),
            "completions" to quota(COMPLETIONS_LIMIT, c.completions),
            "resetDate" to YearMonth.parse(c.month).plusMonths(1).atDay(1).toString(),
        )
    }

    private fun quota(limit: Int, used: Int) = obj("entitlement" to limit, "remaining" to maxOf(0, limit - used), "unlimited" to false)

    private fun counts(): Counts {
        val month = YearMonth.from(LocalDate.now()).toString()
        val saved = runCatching { JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).asObj() }.getOrNull()
        return if (saved.str("month") == month) Counts(month, saved.int("chat") ?: 0, saved.int("completions") ?: 0) else Counts(month, 0, 0)
    }

    private fun save(c: Counts) {
        Files.createDirectories(file.parent)
        Files.writeString(file, obj("month" to c.month, "chat" to c.chat, "completions" to c.completions).toString(), StandardCharsets.UTF_8)
    }

    companion object {
        const val CHAT_LIMIT = 50
        const val COMPLETIONS_LIMIT = 2000
        const val QUOTA_EXCEEDED = 402
    }
}
