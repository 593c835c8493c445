/*
 * String helpers for completions: splitting a suggestion into lines, reading indentation, and
 * fitting a suggested line around the text already after the cursor.
 */
package com.github.cyvotia.util

object CopilotStringUtil {
    /** Splits [text] at "\n", "\r\n" or "\r"; an empty text gives one empty line. */
    @JvmStatic
    fun splitLines(text: String): List<String> = text.split("\r\n", "\n", "\r")

    /** The spaces and tabs at the start of [text]. */
    @JvmStatic
    fun leadingWhitespace(text: String): String = text.takeWhile { it == ' ' || it == '\t' }

    /**
     * Expresses [completionLine] as [editorLineSuffix] with text inserted into it. Each pair is an index into the
     * suffix and the text to insert before that index. Returns null when the suffix's characters don't all appear,
     * in order, in the completion (the completion can't be shown around it).
     */
    @JvmStatic
    fun createDiffInlays(editorLineSuffix: String, completionLine: String): List<Pair<Int?, String>>? {
        if (editorLineSuffix.isEmpty()) {
            return if (completionLine.isEmpty()) emptyList() else listOf(0 to completionLine)
        }
        // The usual case: the completion ends with the text after the cursor (e.g. closing brackets).
        if (completionLine.endsWith(editorLineSuffix)) {
            val inserted = completionLine.substring(0, completionLine.length - editorLineSuffix.length)
            return if (inserted.isEmpty()) emptyList() else listOf(0 to inserted)
        }
        // Otherwise match the suffix characters one by one, from the end, as late as possible.
        val diffs = ArrayDeque<Pair<Int?, String>>()
        var c = completionLine.length
        var pendingEnd = c
        for (s in editorLineSuffix.length - 1 downTo 0) {
            val ch = editorLineSuffix[s]
            var found = -1
            var i = c - 1
            while (i >= 0) {
                if (completionLine[i] == ch) {
                    found = i
                    break
                }
                i--
            }
            if (found < 0) return null
            if (found + 1 < pendingEnd) {
                diffs.addFirst((s + 1) to completionLine.substring(found + 1, pendingEnd))
            }
            c = found
            pendingEnd = found
        }
        if (pendingEnd > 0) {
            diffs.addFirst(0 to completionLine.substring(0, pendingEnd))
        }
        // Text inserted after the end of the suffix is shown after it.
        return diffs.toList()
    }
}
