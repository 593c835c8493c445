// Stand-in for the real agent: next-edit suggestions (textDocument/copilotInlineEdit). The stand-in model
// follows a rename: when the word at the cursor extends or shortens a word used on other lines, it
// suggests changing the next such use the same way.
package com.github.cyvotia.agentstub

import java.util.UUID

/** Answers `textDocument/copilotInlineEdit` from the document the client keeps in sync. */
class InlineEdits(private val agent: Agent, private val server: Server) {
    fun register() {
        server.onRequest("textDocument/copilotInlineEdit") { params ->
            if (agent.auth.user == null) throw RpcException(Agent.NOT_SIGNED_IN, "Not signed in")
            val p = params.asObj()
            val textDocument = p.obj("textDocument")
            val document = agent.documents.get(textDocument.requireStr("uri"))?.takeUnless { agent.fileStatus.isBlocked(it.uri) }
                ?: return@onRequest obj("edits" to emptyList<Any>())
            val line = p.obj("position").int("line") ?: 0
            val character = p.obj("position").int("character") ?: 0
            val edit = suggest(document.lines, line, character)
            obj("edits" to listOfNotNull(edit?.let { (target, column, old, new) ->
                obj(
                    "uuid" to UUID.randomUUID().toString(),
                    "text" to new,
                    "range" to obj("start" to obj("line" to target, "character" to column), "end" to obj("line" to target, "character" to column + old.length)),
                    "textDocument" to obj("uri" to document.uri, "version" to document.version),
                )
            }))
        }
    }

    private data class Edit(val line: Int, val column: Int, val old: String, val new: String)

    /** The next use (after [line], then from the top) of a word that the word at the cursor renames. */
    private fun suggest(lines: List<String>, line: Int, character: Int): Edit? {
        if (line !in lines.indices) return null
        val current = lines[line]
        val word = WORD.findAll(current).firstOrNull { character in it.range.first..it.range.last + 1 }?.value ?: return null
        val order = (line + 1 until lines.size) + (0 until line)
        for (i in order) {
            val match = WORD.findAll(lines[i]).firstOrNull { renames(word, it.value) } ?: continue
            return Edit(i, match.range.first, match.value, word)
        }
        return null
    }

    private fun renames(word: String, other: String): Boolean =
        word != other && minOf(word.length, other.length) >= MIN_LENGTH && (word.startsWith(other) || other.startsWith(word))

    companion object {
        private const val MIN_LENGTH = 3
        private val WORD = Regex("""[A-Za-z_][A-Za-z0-9_]*""")
    }
}
