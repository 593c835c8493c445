// Stand-in for the real agent: the text documents the client opened, kept in sync with its changes.
package com.github.cyvotia.agentstub

import com.google.gson.JsonObject

class TextDocument(val uri: String, var languageId: String, var version: Int, var text: String) {
    val lines: List<String> get() = text.split("\n").map { it.removeSuffix("\r") }

    /** Offset of an LSP position (line, UTF-16 character); clamped to the text. */
    fun offsetOf(line: Int, character: Int): Int {
        var offset = 0
        var currentLine = 0
        while (currentLine < line) {
            val next = text.indexOf('\n', offset)
            if (next < 0) return text.length
            offset = next + 1
            currentLine++
        }
        // Only '\n' ends a line here, while LSP also counts "\r\n" and a lone '\r'. With "\r\n"
        // endings, a character past the line's end is clamped to just after the '\r' rather than
        // before it. With '\r'-only endings, the whole text counts as one line.
        val lineEnd = text.indexOf('\n', offset).let { if (it < 0) text.length else it }
        return minOf(offset + maxOf(character, 0), lineEnd)
    }

    /** Applies one LSP content change: with a range it replaces that range, without one the whole text. */
    fun apply(change: JsonObject) {
        val newText = change.str("text") ?: ""
        val range = change.obj("range")
        if (range == null) {
            text = newText
            return
        }
        val start = range.obj("start")
        val end = range.obj("end")
        val from = offsetOf(start.int("line") ?: 0, start.int("character") ?: 0)
        val to = maxOf(from, offsetOf(end.int("line") ?: 0, end.int("character") ?: 0))
        text = text.substring(0, from) + newText + text.substring(to)
    }
}

class Documents {
    private val documents = LinkedHashMap<String, TextDocument>()
    var focused: String? = null
        private set

    @Synchronized
    fun get(uri: String): TextDocument? = documents[uri]

    @Synchronized
    fun all(): List<TextDocument> = documents.values.toList()

    @Synchronized
    fun didOpen(params: JsonObject) {
        val doc = params.obj("textDocument") ?: return
        val uri = doc.requireStr("uri")
        documents[uri] = TextDocument(uri, doc.str("languageId") ?: "plaintext", doc.int("version") ?: 0, doc.str("text") ?: "")
    }

    @Synchronized
    fun didChange(params: JsonObject) {
        val id = params.obj("textDocument") ?: return
        val document = documents[id.requireStr("uri")] ?: return
        // Versions rise with each change; a change that names no newer version than the one held is stale.
        if ((id.int("version") ?: Int.MAX_VALUE) <= document.version) return
        params.arr("contentChanges")?.forEach { change -> change.asObj()?.let(document::apply) }
        id.int("version")?.let { document.version = it }
    }

    @Synchronized
    fun didClose(params: JsonObject) {
        val uri = params.obj("textDocument").str("uri") ?: params.str("uri") ?: return
        documents.remove(uri)
        if (focused == uri) focused = null
    }

    @Synchronized
    fun didFocus(params: JsonObject) {
        focused = params.obj("textDocument").str("uri") ?: params.str("uri")
    }

    @Synchronized
    fun didSave(params: JsonObject) {
        val uri = params.obj("textDocument").str("uri") ?: return
        val text = params.str("text") ?: return
        documents[uri]?.text = text
    }
}

class WorkspaceFolders {
    private val folders = LinkedHashMap<String, String?>()

    @Synchronized
    fun all(): List<Pair<String, String?>> = folders.map { it.key to it.value }

    @Synchronized
    fun add(folder: JsonObject) {
        val uri = folder.str("uri") ?: return
        folders[uri] = folder.str("name")
    }

    @Synchronized
    fun remove(folder: JsonObject) {
        folder.str("uri")?.let { folders.remove(it) }
    }
}
