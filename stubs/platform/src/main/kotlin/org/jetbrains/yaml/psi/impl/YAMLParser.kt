// Stand-in for the bundled YAML plugin's parser: a plain host implementation, not the real plugin.
package org.jetbrains.yaml.psi.impl

import com.intellij.openapi.util.TextRange
import com.intellij.psi.impl.HostTreeElement
import org.jetbrains.yaml.YAMLElementTypes

/**
 * Parses the block YAML of front matter into the host's YAML PSI: documents (split at `---`), block mappings
 * (`key: value`, a value on the following more indented lines), block sequences (`- item`, items that are
 * mappings too) and flow sequences (`[a, 'b', "c"]`) of plain or quoted scalars. Comments and blank lines
 * are skipped; anything else on a line is a plain scalar.
 */
class YAMLParser(private val text: String) {
    private class Line(val start: Int, val indent: Int, val end: Int)

    private val lines = ArrayList<Line>()

    /**
     * Each kept line is one line of content, and a plain scalar never continues onto the next line
     * in this stub, while the YAML plugin joins more indented continuation lines into the same
     * scalar.
     */
    init {
        var start = 0
        while (start <= text.length) {
            val nl = text.indexOf('\n', start).let { if (it < 0) text.length else it }
            val raw = text.substring(start, nl)
            val content = stripComment(raw).trimEnd()
            if (content.isNotBlank()) lines += Line(start, content.length - content.trimStart().length, start + content.length)
            start = nl + 1
        }
    }

    /** The documents of the text. */
    fun parseDocuments(): List<YAMLDocumentImpl> {
        val docs = ArrayList<YAMLDocumentImpl>()
        var i = 0
        while (i < lines.size) {
            if (isMarker(i)) { i++; continue }
            var j = i
            while (j < lines.size && !isMarker(j)) j++
            val doc = YAMLDocumentImpl(TextRange(lines[i].start, lines[j - 1].end))
            val (value, _) = parseBlock(i, lines[i].indent, j)
            value?.let { doc.add(it) }
            docs += doc
            i = j
        }
        if (docs.isEmpty()) docs += YAMLDocumentImpl(TextRange(0, 0))
        return docs
    }

    /**
     * Only a bare `---` at column 0 separates documents in this stub; the YAML plugin also accepts
     * content after the marker and ends a document at `...`.
     */
    private fun isMarker(i: Int) = lines[i].indent == 0 && text.substring(lines[i].start, lines[i].end) == "---"

    private fun contentAt(i: Int, col: Int) = text.substring(lines[i].start + col, lines[i].end)

    /** A block value starting on line [i] at column [col] (lines after it must have indent [col]); gives the value and the next line. */
    private fun parseBlock(i: Int, col: Int, limit: Int): Pair<HostTreeElement?, Int> {
        val content = contentAt(i, col)
        // Block scalars (`|`, `>`) and flow mappings (`{...}`) give a one-line plain scalar in
        // this stub, unlike the YAML plugin, which parses them as their own kinds of value.
        return when {
            content == "-" || content.startsWith("- ") -> parseSequence(i, col, limit)
            KEY.find(content) != null -> parseMapping(i, col, limit)
            else -> scalarOrFlow(lines[i].start + col, lines[i].end) to i + 1
        }
    }

    private fun parseMapping(first: Int, col: Int, limit: Int): Pair<HostTreeElement, Int> {
        val pairs = ArrayList<HostTreeElement>()
        var i = first
        while (i < limit && (i == first || lines[i].indent == col)) {
            val start = lines[i].start + col
            val match = KEY.find(contentAt(i, col)) ?: break
            val key = match.groupValues[1]
            val afterColon = start + match.value.length
            val rest = text.substring(afterColon, lines[i].end)
            val keyRange = TextRange(start, start + key.length)
            var value: HostTreeElement? = null
            var next = i + 1
            if (rest.isNotBlank()) {
                val valueStart = afterColon + (rest.length - rest.trimStart().length)
                value = scalarOrFlow(valueStart, lines[i].end)
            } else if (next < limit && (lines[next].indent > col ||
                    (lines[next].indent == col && contentAt(next, col).let { it == "-" || it.startsWith("- ") }))) {
                val (v, n) = parseBlock(next, lines[next].indent, limit)
                value = v; next = n
            }
            val pair = YAMLKeyValueImpl(TextRange(start, value?.textRange?.endOffset ?: (afterColon - 1).coerceAtLeast(keyRange.endOffset)), key.trim('"', '\''))
            pair.add(YAMLLeafImpl(YAMLElementTypes.SCALAR_KEY, keyRange))
            value?.let { pair.add(it) }
            pairs += pair
            i = next
        }
        val mapping = YAMLMappingImpl(TextRange(pairs.first().textRange.startOffset, pairs.last().textRange.endOffset))
        pairs.forEach { mapping.add(it) }
        return mapping to i
    }

    private fun parseSequence(first: Int, col: Int, limit: Int): Pair<HostTreeElement, Int> {
        val items = ArrayList<HostTreeElement>()
        var i = first
        while (i < limit && lines[i].indent == col && contentAt(i, col).let { it == "-" || it.startsWith("- ") }) {
            val dash = lines[i].start + col
            val content = contentAt(i, col)
            var value: HostTreeElement? = null
            var next = i + 1
            if (content != "-") {
                val valueCol = col + 1 + (content.length - 1 - content.substring(1).trimStart().length)
                val (v, n) = parseBlock(i, valueCol, limit)
                value = v; next = n
            } else if (next < limit && lines[next].indent > col) {
                val (v, n) = parseBlock(next, lines[next].indent, limit)
                value = v; next = n
            }
            val item = YAMLSequenceItemImpl(TextRange(dash, value?.textRange?.endOffset ?: (dash + 1)))
            value?.let { item.add(it) }
            items += item
            i = next
        }
        val sequence = YAMLSequenceImpl(YAMLElementTypes.SEQUENCE, TextRange(items.first().textRange.startOffset, items.last().textRange.endOffset))
        items.forEach { sequence.add(it) }
        return sequence to i
    }

    /** A flow sequence `[...]` or a scalar in [start, end) of one line. */
    private fun scalarOrFlow(start: Int, end: Int): HostTreeElement {
        // Flow sequence items are always one-line scalars in this stub, so a nested `[...]` or
        // `{...}` item stays a plain scalar, whereas the YAML plugin parses it as a collection.
        if (text[start] != '[') return scalar(start, end)
        val close = text.lastIndexOf(']', end - 1).takeIf { it > start } ?: (end - 1)
        val sequence = YAMLSequenceImpl(YAMLElementTypes.ARRAY, TextRange(start, close + 1))
        var itemStart = start + 1
        var quote: Char? = null
        for (k in start + 1..close) {
            val c = text[k]
            if (quote != null) { if (c == quote) quote = null; continue }
            if (c == '"' || c == '\'') quote = c
            else if (c == ',' || k == close) {
                val raw = text.substring(itemStart, k)
                if (raw.isNotBlank()) {
                    val s = itemStart + (raw.length - raw.trimStart().length)
                    val e = itemStart + raw.trimEnd().length
                    val item = YAMLSequenceItemImpl(TextRange(s, e))
                    item.add(scalar(s, e))
                    sequence.add(item)
                }
                itemStart = k + 1
            }
        }
        return sequence
    }

    private fun scalar(start: Int, end: Int): HostTreeElement {
        val quoted = text[start] == '"' || text[start] == '\''
        val s = YAMLScalarImpl(if (quoted) YAMLElementTypes.SCALAR_QUOTED_STRING else YAMLElementTypes.SCALAR_PLAIN_VALUE, TextRange(start, end))
        s.add(YAMLLeafImpl(YAMLElementTypes.TEXT, TextRange(start, end)))
        return s
    }

    private companion object {
        /** `key:` followed by a space or the line's end; the key plain or quoted. */
        val KEY = Regex("""^("[^"]*"|'[^']*'|[^\s#'"\[\]{},:-][^#:]*?|-[^\s#:][^#:]*?)\s*:(?=\s|$)""")

        fun stripComment(line: String): String {
            var quote: Char? = null
            for ((k, c) in line.withIndex()) {
                if (quote != null) { if (c == quote) quote = null; continue }
                if (c == '"' || c == '\'') quote = c
                else if (c == '#' && (k == 0 || line[k - 1].isWhitespace())) return line.substring(0, k)
            }
            return line
        }
    }
}
