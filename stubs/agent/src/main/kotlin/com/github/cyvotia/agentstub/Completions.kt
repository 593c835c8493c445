// Stand-in for the real agent: a deterministic completion "model" that continues the current line
// from an earlier line of the same document that starts alike.
package com.github.cyvotia.agentstub

/** One suggestion: text that replaces the cursor line from column 0 up to the cursor. */
data class Suggestion(val insertText: String, val line: Int, val cursorCharacter: Int)

object Completions {
    private const val MAX_BLOCK_LINES = 10

    /**
     * Looks, from the nearest earlier line upwards, for lines whose trimmed text starts with the
     * trimmed text before the cursor and is longer; each distinct continuation is one suggestion.
     * A match that opens an indented block brings that block along, re-indented to the cursor line.
     */
    fun suggest(document: TextDocument, line: Int, character: Int, maxVariants: Int): List<Suggestion> {
        val lines = document.lines
        if (line !in lines.indices) return emptyList()
        val current = lines[line]
        val cursor = character.coerceIn(0, current.length)
        val prefix = current.substring(0, cursor)
        val key = prefix.trimStart()
        if (key.isBlank()) return emptyList()
        val suffix = current.substring(cursor)
        val indent = prefix.substring(0, prefix.length - key.length)

        val seen = LinkedHashSet<String>()
        val result = ArrayList<Suggestion>()
        for (i in line - 1 downTo 0) {
            val candidate = lines[i]
            val trimmed = candidate.trimStart()
            if (!trimmed.startsWith(key) || trimmed.length <= key.length) continue
            val firstLine = trimmed.substring(key.length)
            // the text after the cursor stays; a continuation must end with it to fit
            if (suffix.isNotBlank() && !firstLine.trimEnd().endsWith(suffix.trim())) continue
            val block = block(lines, i, candidate.length - trimmed.length, indent)
            val text = prefix + firstLine.let { if (suffix.isNotBlank()) it else it.trimEnd() } + block
            if (seen.add(text)) result += Suggestion(text, line, cursor)
            if (result.size >= maxVariants) break
        }
        return result
    }

    private fun block(lines: List<String>, matchLine: Int, matchIndent: Int, targetIndent: String): String {
        val sb = StringBuilder()
        var i = matchLine + 1
        var count = 0
        while (i < lines.size && count < MAX_BLOCK_LINES) {
            val l = lines[i]
            if (l.isBlank()) break
            val lIndent = l.length - l.trimStart().length
            if (lIndent < matchIndent) break
            if (lIndent == matchIndent) {
                // a closing line of the block comes along, then the block ends
                val t = l.trimStart()
                if (count > 0 && (t.startsWith("}") || t.startsWith(")") || t.startsWith("]") || t.startsWith("end"))) {
                    sb.append('\n').append(targetIndent).append(t.trimEnd())
                }
                break
            }
            sb.append('\n').append(targetIndent).append(l.substring(matchIndent).trimEnd())
            i++
            count++
        }
        return sb.toString()
    }
}
