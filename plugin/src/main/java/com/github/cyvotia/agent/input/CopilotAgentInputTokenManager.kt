package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.tokens.FileTokenSupport
import com.github.cyvotia.style.Style
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JTextPane
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.AbstractDocument
import javax.swing.text.AttributeSet
import javax.swing.text.Document
import javax.swing.text.DocumentFilter
import javax.swing.text.DocumentFilter.FilterBypass
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.text.StyledDocument

/**
 * Token behavior manager for smart file token atomic editing.
 *
 * Single responsibility: manage attribute-based atomic editing for `#file:NAME` tokens.
 * - Each matched file token gets a `COPILOT_TOKEN` style attribute (set on refresh).
 * - DocumentFilter expands remove/replace/insert operations intersecting tokens to whole token range
 *   (insertion placed after token). Prevents partial deletions.
 */
class CopilotAgentInputTokenManager(
    private val textPane: JTextPane,
    private val onLastFileReferenceRemoved: ((String) -> Unit)? = null
) {
    private val tokenAttrKey = "COPILOT_TOKEN"
    private val tokenIdKey = "COPILOT_TOKEN_ID"
    private val tokenKindKey = "COPILOT_TOKEN_KIND" // kind of token, e.g. "FILE"

    // Regex for matching file references (#file:token)
    private val filePattern = FileTokenSupport.FILE_TOKEN_PATTERN

    // Flag to track if we're currently refreshing to avoid infinite loops
    private var refreshing = false
    // Schedule flag to coalesce multiple document events into one refresh
    private val refreshPending = AtomicBoolean(false)

    init {
        // Chain existing filter (if any) with the token filter.
        val doc = textPane.styledDocument
        // DocumentFilter exists only on AbstractDocument. Other documents get attribute painting
        // but no atomic editing.
        if (doc is AbstractDocument) {
            doc.documentFilter = composeFilters(doc.documentFilter, TokenDocumentFilter())
        }
        // Passive observer to refresh file token attributes after edits (cheap, deferred).
        doc.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = scheduleRefresh()
            override fun removeUpdate(e: DocumentEvent) = scheduleRefresh()
            override fun changedUpdate(e: DocumentEvent) = scheduleRefresh()
        })
        // Kick off initial attribute paint (no text mutation now).
        scheduleRefresh()
    }

    /**
     * Schedules a refresh on the EDT. Multiple rapid document changes during a single
     * EDT cycle will coalesce into one `refreshFileTokensInternal()` call - this prevents
     * repeated re-paints and repeated callback invocations.
     */
    fun scheduleRefresh() {
        // Setting attributes during a refresh fires changedUpdate; this guard drops those events
        // so a refresh never schedules another one.
        if (refreshing) return
        // Only the first event in a burst posts a task; later events return here until that task
        // finishes and clears the flag.
        if (!refreshPending.compareAndSet(false, true)) return
        SwingUtilities.invokeLater {
            refreshFileTokensInternal()
            // The flag is cleared after the pass, so events fired while refreshing do not queue a
            // second pass.
            refreshPending.set(false)
        }
    }

    /**
     * Underlying refresh routine that runs on the EDT. It scans the document once and
     * applies token attributes (no repeated scheduling).
     */
    private fun refreshFileTokensInternal() {
        if (refreshing) return
        val doc = textPane.styledDocument
        val fullText = doc.getText(0, doc.length)
        // An empty document holds no characters and so no attributes, so there is nothing to paint
        // or clear.
        if (fullText.isEmpty()) return
        val matches = filePattern.findAll(fullText).toList()
        // If there are no matches, we still want to remove any stale token attributes.
        if (matches.isEmpty()) {
            removeAllFileTokenAttributes(doc)
            return
        }
        refreshing = true
        try {
            // Preserve visibility and caret while the pane is hidden during the update
            val wasVisible = textPane.isVisible
            val prevCaret = textPane.caretPosition
            // The pane stays hidden only for this pass. The finally block restores visibility,
            // focus and caret even if an attribute update throws.
            textPane.isVisible = false
            try {
                // Compute kept ranges once for this pass
                val keepRanges = matches.map { it.range.first to it.range.last + 1 }

                // Clean up any stale attributes that don't correspond to existing matches.
                removeStaleFileTokenAttributes(doc, keepRanges)

                // Apply or refresh attributes for all current matches.
                for (m in matches) {
                    val start = m.range.first
                    val end = m.range.last + 1
                    // Already-marked tokens with exact boundaries are left alone, so they keep
                    // their existing id.
                    if (!isRangeFullyToken(doc, start, end)) {
                        val id = UUID.randomUUID()
                        // The replace flag drops any other character attributes on the token text,
                        // so only the token markers and colour remain.
                        doc.setCharacterAttributes(start, end - start, buildAttr(id, "FILE"), true)
                    }
                }
            } finally {
                // Restore visibility, focus and caret
                textPane.isVisible = wasVisible
                textPane.requestFocusInWindow()
                // Restore caret position if still valid
                if (prevCaret <= textPane.document.length) textPane.caretPosition = prevCaret
            }
        } finally {
            refreshing = false
        }
    }

    private fun removeAllFileTokenAttributes(doc: StyledDocument) {
        var pos = 0
        while (pos < doc.length) {
            val elem = doc.getCharacterElement(pos)
            val attrs = elem.attributes
            // Only FILE tokens are cleared; runs marked with another kind keep their attributes.
            if (attrs.getAttribute(tokenAttrKey) == true && attrs.getAttribute(tokenKindKey) == "FILE") {
                clearTokenAttributes(doc, elem.startOffset, findTokenEnd(doc, elem.startOffset))
            }
            pos = elem.endOffset
        }
    }

    private fun removeStaleFileTokenAttributes(doc: StyledDocument, keep: List<Pair<Int, Int>>) {
        // Track filenames whose tokens were removed so we can check whether any
        // remaining `#file:` references exist anywhere in the document. If no
        // references remain, notify the callback.
        val removedFilenames = mutableSetOf<String>()

        var pos = 0
        while (pos < doc.length) {
            val elem = doc.getCharacterElement(pos)
            val attrs = elem.attributes
            if (attrs.getAttribute(tokenAttrKey) == true && attrs.getAttribute(tokenKindKey) == "FILE") {
                // Get the full token range (handles multi-element tokens)
                val start = findTokenStart(doc, elem.startOffset)
                val end = findTokenEnd(doc, elem.startOffset)
                // A marked run survives only if it matches a current match exactly. A token whose
                // text was edited is cleared here and then re-marked with a new id.
                val isKept = keep.any { it.first == start && it.second == end }
                if (!isKept) {
                    // Determine filename for this token range and remember it as removed.
                    val removedText = doc.getText(start, end - start)
                    extractFilename(removedText)?.let { removedFilenames.add(it) }
                    clearTokenAttributes(doc, start, end)
                }
                // Skip past the whole token so a multi-element token is examined once.
                pos = end
            } else {
                pos = elem.endOffset
            }
        }

        // After scanning and clearing stale attributes, check whether any of the
        // removed filenames still appear as `#file:` references elsewhere. If not,
        // notify the callback (if provided).
        if (removedFilenames.isNotEmpty()) {
            // Clearing attributes does not change the text, so this reads the same text the
            // matches came from.
            val allText = doc.getText(0, doc.length)
            for (fn in removedFilenames) {
                if (!containsFileReference(allText, fn)) {
                    // The callback runs once for each removed filename that no longer appears
                    // anywhere in the text.
                    onLastFileReferenceRemoved?.invoke(fn)
                }
            }
        }
    }

    /** Extracts the filename portion from a token text like "#file:Example" or "#file:{Multi Word File}" */
    private fun extractFilename(tokenText: String): String? {
        val trimmed = tokenText.trim()
        if (!trimmed.startsWith("#")) return null
        val withoutHash = trimmed.removePrefix("#")
        if (!withoutHash.startsWith("file:")) return null
        val name = withoutHash.removePrefix("file:")
        // Strip optional curly braces used for multi-word filenames
        return if (name.startsWith("{") && name.endsWith("}")) {
            // Braces are stripped only when both are present, so "{Multi Word File}" gives "Multi
            // Word File", while "{abc" stays as is.
            name.substring(1, name.length - 1)
        } else name
    }

    /** Returns true if any `#file:` reference in the text matches the given filename (handles both bare and {braced} forms). */
    private fun containsFileReference(text: String, filename: String): Boolean {
        val escaped = Regex.escape(filename)
        // The name is escaped, so dots match literally. The lookahead needs whitespace or the end
        // of text after it, so "a.kt" matches "#file:a.kt " but not "#file:a.kts".
        val pat = ("#file:(\\{" + escaped + "\\}|" + escaped + ")(?=\\s|$)").toRegex()
        return pat.containsMatchIn(text)
    }

    private fun clearTokenAttributes(doc: StyledDocument, start: Int, end: Int) {
        // Replace attributes by applying an empty attribute set
        val empty = SimpleAttributeSet()
        doc.setCharacterAttributes(start, end - start, empty, true)
    }

    private fun isRangeFullyToken(doc: StyledDocument, start: Int, end: Int): Boolean {
        // Out-of-range bounds count as not a token, which leads the caller to re-mark the range.
        if (start < 0 || end > doc.length) return false
        // Ensure start is inside a token and token boundaries coincide
        if (!isInsideToken(doc, start)) return false
        val tokenStart = findTokenStart(doc, start)
        val tokenEnd = findTokenEnd(doc, start)
        return tokenStart == start && tokenEnd == end
    }

    /**
     * Builds a base AttributeSet with custom token markers and a visible color.
     */
    private fun buildAttr(id: UUID, kind: String): AttributeSet {
        val base = SimpleAttributeSet()
        base.addAttribute(tokenAttrKey, true)
        base.addAttribute(tokenIdKey, id.toString())
        base.addAttribute(tokenKindKey, kind)
        StyleConstants.setForeground(base, Style.Colors.fileTokenColor)
        return base
    }

    private fun isInsideToken(doc: StyledDocument, offset: Int): Boolean {
        if (offset < 0 || offset >= doc.length) return false
        val attr = doc.getCharacterElement(offset).attributes.getAttribute(tokenAttrKey)
        return attr == true
    }

    /**
     * Boundaries come only from contiguous runs of the token flag; ids are ignored, so two marked
     * tokens with nothing between them read as one range.
     */
    private fun findTokenStart(doc: StyledDocument, offset: Int): Int {
        var pos = offset
        while (pos > 0 && isInsideToken(doc, pos - 1)) pos--
        return pos
    }

    private fun findTokenEnd(doc: StyledDocument, offset: Int): Int {
        var pos = offset
        // The result is exclusive, and it equals offset when offset itself is not inside a token.
        while (pos < doc.length && isInsideToken(doc, pos)) pos++
        return pos
    }

    /**
     * Document filter that:
     * - remove: expand removal to cover tokens intersecting removal range.
     * - replace: expand replace range similarly.
     * - insert: if insert point inside a token, move insertion to token end.
     */
    private inner class TokenDocumentFilter : DocumentFilter() {
        override fun remove(fb: FilterBypass, offset: Int, length: Int) {
            val doc = fb.document as StyledDocument
            val (newOffset, newLength) = expand(doc, offset, length)
            // Capture token data before removal.
            val removedFileNames = collectRemovedFileTokenNames(doc, newOffset, newLength)
            super.remove(fb, newOffset, newLength)
            // Check after removal if any referenced file has been fully removed.
            scheduleRemovedFilesCheck(removedFileNames)
        }

        override fun replace(fb: FilterBypass, offset: Int, length: Int, text: String?, attrs: AttributeSet?) {
            val doc = fb.document as StyledDocument
            val (newOffset, newLength) = expand(doc, offset, length)
            val removedFileNames = collectRemovedFileTokenNames(doc, newOffset, newLength)
            super.replace(fb, newOffset, newLength, text, attrs)
            scheduleRemovedFilesCheck(removedFileNames)
        }

        override fun insertString(fb: FilterBypass, offset: Int, string: String, attr: AttributeSet?) {
            val doc = fb.document as StyledDocument
            val insertOffset =
                if (offset > 0 && isInsideToken(doc, offset - 1) || offset < doc.length && isInsideToken(doc, offset)) {
                    // Insert immediately after token
                    findTokenEnd(doc, offset)
                } else offset
            super.insertString(fb, insertOffset, string, attr)
        }

        /**
         * Expands a mutation range to cover intersecting tokens so no token is partially mutated.
         */
        private fun expand(doc: StyledDocument, offset: Int, length: Int): Pair<Int, Int> {
            // A zero-length range inside a token moves to that token's end; one beside a token
            // stays where it is.
            if (length == 0) {
                // If caret sits inside a token, place the empty range right after the token.
                if (offset > 0 && isInsideToken(doc, offset - 1) && isInsideToken(doc, offset)) {
                    val e = findTokenEnd(doc, offset)
                    return e to 0
                }
                return offset to 0
            }
            // Range case: expand the range to include the full token so mutation will
            // operate on the whole token block.
            val start = offset
            // The scan covers [start, end); the character at end is checked separately below.
            val end = offset + length
            var expandedStart = start
            var expandedEnd = end

            // Scan through the range and expand to token boundaries if intersected.
            var scan = start
            while (scan < end && scan < doc.length) {
                if (isInsideToken(doc, scan)) {
                    val tStart = findTokenStart(doc, scan)
                    val tEnd = findTokenEnd(doc, scan)
                    // Expand expanded range to encompass this token fully
                    if (tStart < expandedStart) expandedStart = tStart
                    if (tEnd > expandedEnd) expandedEnd = tEnd
                    // Move scan beyond this token to avoid reprocessing
                    scan = tEnd
                } else {
                    scan++
                }
            }

            // If the original end lands inside a token, cover that token fully
            if (end < doc.length && end >= 0 && isInsideToken(doc, end) && isInsideToken(doc, end - 1)) {
                val tStart = findTokenStart(doc, end)
                val tEnd = findTokenEnd(doc, end)
                if (tStart < expandedStart) expandedStart = tStart
                if (tEnd > expandedEnd) expandedEnd = tEnd
            }

            // The result always contains the original range, and it contains every token it
            // touches in full.
            return expandedStart to (expandedEnd - expandedStart)
        }
    }

    // --- Helpers for detecting removed file tokens and scheduling checks ---
    private fun collectRemovedFileTokenNames(doc: StyledDocument, offset: Int, length: Int): Set<String> {
        if (length <= 0) return emptySet()
        val endExclusive = offset + length
        val result = mutableSetOf<String>()
        var pos = offset
        while (pos < endExclusive && pos < doc.length) {
            if (isInsideToken(doc, pos)) {
                val tokenStart = findTokenStart(doc, pos)
                val tokenEnd = findTokenEnd(doc, pos)
                // Only consider tokens fully contained (they will be removed entirely)
                if (tokenStart >= offset && tokenEnd <= endExclusive) {
                    val tokenText = doc.getText(tokenStart, tokenEnd - tokenStart)
                    extractFilename(tokenText)?.let { result.add(it) }
                }
                pos = tokenEnd
            } else pos++
        }
        return result
    }

    private fun scheduleRemovedFilesCheck(removedFiles: Set<String>) {
        // Deferred to the EDT so the check sees the document after the mutation.
        if (removedFiles.isEmpty()) return
        SwingUtilities.invokeLater {
            val doc = textPane.styledDocument
            val full = try {
                doc.getText(0, doc.length)
            } catch (_: Exception) {
                return@invokeLater
            }
            for (fn in removedFiles) {
                if (!containsFileReference(full, fn)) {
                    onLastFileReferenceRemoved?.invoke(fn)
                }
            }
        }
    }

    // --- Filter composition helpers ---
    // The original filter runs first; its bypass forwards each operation to the added filter.
    private fun composeFilters(original: DocumentFilter?, added: DocumentFilter): DocumentFilter =
        if (original == null) added else object : DocumentFilter() {
            // Every operation first goes through the original filter. The token filter sees only
            // what that filter forwards, with its offsets.
            override fun remove(fb: FilterBypass, offset: Int, length: Int) =
                original.remove(ComposeRemoveBypass(fb, added), offset, length)

            override fun insertString(fb: FilterBypass, offset: Int, string: String?, attr: AttributeSet?) =
                original.insertString(ComposeInsertStringBypass(fb, added), offset, string, attr)

            override fun replace(fb: FilterBypass, offset: Int, length: Int, text: String?, attrs: AttributeSet?) =
                original.replace(ComposeReplaceBypass(fb, added), offset, length, text, attrs)
        }

    /**
     * Base bypass wrapper for delegating FilterBypass operations.
     */
    internal open class FilterBypassWrapper(private val delegate: FilterBypass) : FilterBypass() {
        override fun getDocument(): Document = delegate.document
        override fun remove(offset: Int, length: Int) = delegate.remove(offset, length)
        override fun insertString(offset: Int, string: String?, attr: AttributeSet?) = delegate.insertString(offset, string, attr)
        override fun replace(offset: Int, length: Int, text: String?, attrs: AttributeSet?) = delegate.replace(offset, length, text, attrs)
    }

    /**
     * Bypass that routes removals through the added filter.
     */
    private class ComposeRemoveBypass(private val fb: FilterBypass, private val added: DocumentFilter) : FilterBypassWrapper(fb) {
        /**
         * The real bypass is passed on, so the added filter's super calls reach the document
         * directly rather than looping back through the wrapper.
         */
        override fun remove(offset: Int, length: Int) = added.remove(fb, offset, length)
    }

    /**
     * Bypass that routes replacements through the added filter.
     */
    private class ComposeReplaceBypass(private val fb: FilterBypass, private val added: DocumentFilter) : FilterBypassWrapper(fb) {
        override fun replace(offset: Int, length: Int, text: String?, attrs: AttributeSet?) = added.replace(fb, offset, length, text, attrs)
    }

    /**
     * Bypass that routes string insertions through the added filter.
     */
    private class ComposeInsertStringBypass(private val fb: FilterBypass, private val added: DocumentFilter) : FilterBypassWrapper(fb) {
        /**
         * TokenDocumentFilter takes a non-null String, so a null insertion is passed on as an
         * empty string.
         */
        override fun insertString(offset: Int, string: String?, attr: AttributeSet?) = added.insertString(fb, offset, string ?: "", attr)
    }
}
