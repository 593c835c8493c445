// Stand-in for the real agent: edit-mode conversations (editsConversation/*). The stand-in model edits the
// working-set files the prompt asks it to change and streams the new contents as $/progress updatedDocuments.
package com.github.cyvotia.agentstub

import com.google.gson.JsonObject
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps the edit conversations the client creates; each turn computes edits to its working set from the prompt
 * (`rename A to B`, `replace "a" with "b"`) and reports them (begin, one report with the reply and the updated
 * documents, end) under the request's `workDoneToken`.
 */
class EditsConversations(private val agent: Agent, private val server: Server) {
    private val conversations = ConcurrentHashMap<String, MutableList<String>>()
    private val ids = AtomicInteger()
    private val streamer = Executors.newSingleThreadExecutor { r -> Thread(r, "edits-stream").apply { isDaemon = true } }

    fun register() {
        server.onRequest("editsConversation/create") { params ->
            val p = params.asObj()
            val id = "edits-" + ids.incrementAndGet()
            conversations[id] = ArrayList()
            val request = p.arr("turns")?.mapNotNull { it.asObj().str("request") }?.lastOrNull() ?: ""
            turn(id, request, p)
        }
        server.onRequest("editsConversation/turn") { params ->
            val p = params.asObj()
            val id = p.str("editsConversationId")?.takeIf { conversations.containsKey(it) }
                ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "unknown edits conversation")
            turn(id, p.str("message") ?: "", p)
        }
        server.onRequest("editsConversation/destroy") { params ->
            conversations.remove(params.asObj().str("editsConversationId")); "OK"
        }
    }

    private fun turn(id: String, request: String, p: JsonObject?): JsonObject {
        if (agent.auth.user == null) throw RpcException(Agent.NOT_SIGNED_IN, "Not signed in")
        val token = p.str("workDoneToken") ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "missing workDoneToken")
        val turnId = "edits-turn-" + ids.incrementAndGet()
        conversations[id]?.add(request)
        val updated = p.arr("workingSet")?.mapNotNull { it.asObj() }?.mapNotNull { f ->
            val uri = f.str("uri") ?: return@mapNotNull null
            val text = f.str("content") ?: agent.documents.get(uri)?.text
                ?: runCatching { File(URI(uri)) }.getOrNull()?.takeIf { it.isFile }?.readText() ?: return@mapNotNull null
            edit(request, text)?.takeIf { it != text }?.let { obj("uri" to uri, "text" to it) }
        } ?: emptyList()
        val reply = if (updated.isEmpty()) "No file in the working set needs a change for: ${request.trim()}"
        else "Changed " + updated.joinToString(", ") { it.str("uri")!!.substringAfterLast('/') }
        val ids = arrayOf("conversationId" to id, "turnId" to turnId)
        server.afterResponse {
            streamer.execute {
                progress(token, obj("kind" to "begin", *ids))
                progress(token, obj("kind" to "report", *ids, "reply" to reply, "updatedDocuments" to updated))
                progress(token, obj("kind" to "end", *ids))
            }
        }
        return obj("editsConversationId" to id, "editsTurnId" to turnId, "agentSlug" to null)
    }

    private fun progress(token: String, value: JsonObject) = server.notify("\$/progress", obj("token" to token, "value" to value))

    companion object {
        private val RENAME = Regex("""\brename\s+`?(\w+)`?\s+to\s+`?(\w+)`?""", RegexOption.IGNORE_CASE)
        private val REPLACE = Regex("""\breplace\s+"([^"]+)"\s+with\s+"([^"]*)"""", RegexOption.IGNORE_CASE)

        /** The text after the edit the prompt asks for, or null when the prompt asks for none the model knows. */
        fun edit(prompt: String, text: String): String? {
            RENAME.find(prompt)?.let { m -> return text.replace(Regex("\\b" + Regex.escape(m.groupValues[1]) + "\\b"), m.groupValues[2]) }
            REPLACE.find(prompt)?.let { m -> return text.replace(m.groupValues[1], m.groupValues[2]) }
            return null
        }
    }
}
