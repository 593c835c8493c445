/*
 * Finds #file: and #tool: tokens in a styled Swing document, colors their characters, and draws
 * rounded boxes behind them through the owning text component's highlighter. The owner and the
 * highlight tags are cached as document properties. A missing owner is searched for across all
 * windows and then retried on later event-loop turns. Each run removes the previous run's boxes
 * before adding new ones.
 */
package com.github.cyvotia.agent.tokens

import com.github.cyvotia.style.Style
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.Window
import java.awt.geom.RoundRectangle2D
import javax.swing.SwingUtilities
import javax.swing.text.Document
import javax.swing.text.JTextComponent
import javax.swing.text.LayeredHighlighter
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.text.StyledDocument
import javax.swing.text.View

/**
 * Shared constants and helpers for highlighting file tokens (#file:path, #tool:name).
 */
object FileTokenSupport {
    /**
     * The token body is either a braced run, which may hold spaces as in #file:{My Notes.txt}, or
     * letters, digits, dot, underscore, slashes and hyphen, as in #tool:run-tests; the match stops
     * at the first other character.
     */
    val FILE_TOKEN_PATTERN = "#(file|tool):(\\{[^}]+}|[A-Za-z0-9._/\\\\-]+)".toRegex()

    /** Document property key that stores the owning text component. */
    const val DOC_COMPONENT_KEY = "copilot.fileToken.docComponent"

    /**
     * Document property holding the tags returned by addHighlight, so the next pass can remove
     * them.
     */
    private const val HIGHLIGHT_TAGS_KEY = "copilot.fileToken.highlightTags"
    /**
     * Document property counting deferred retries made while no owning component was found.
     */
    private const val HIGHLIGHT_ATTEMPTS_KEY = "copilot.fileToken.highlightAttempts"

    /**
     * Builds the attribute set used for character-level token highlighting.
     */
    fun buildHighlightAttributes(): SimpleAttributeSet = SimpleAttributeSet().apply {
        StyleConstants.setForeground(this, Style.Colors.fileTokenColor)
    }

    /**
     * Scans [doc] for token occurrences and applies character-level foreground
     * color plus rounded background highlighting.
     */
    fun highlightInDocument(doc: StyledDocument) {
        // If the text can't be read, nothing is highlighted and no retry is scheduled.
        val text = runCatching { doc.getText(0, doc.length) }.getOrNull() ?: return
        val attr = buildHighlightAttributes()
        val tokenRanges = mutableListOf<Pair<Int, Int>>()

        FILE_TOKEN_PATTERN.findAll(text).forEach { m ->
            val start = m.range.first
            val endExclusive = m.range.last + 1
            if (start >= 0 && endExclusive <= doc.length) {
                // Passing false merges the foreground into existing attributes instead of
                // replacing other styling.
                doc.setCharacterAttributes(start, endExclusive - start, attr, false)
                tokenRanges.add(start to endExclusive)
            }
        }

        // With no tokens, earlier rounded highlights stay, because the cleanup below is skipped.
        if (tokenRanges.isEmpty()) return

        var textComponent = doc.getProperty(DOC_COMPONENT_KEY) as? JTextComponent
        if (textComponent == null) {
            val owner = findOwningComponent(doc)
            if (owner != null) {
                doc.putProperty(DOC_COMPONENT_KEY, owner)
                textComponent = owner
            }
        }

        if (textComponent == null) {
            val attempts = (doc.getProperty(HIGHLIGHT_ATTEMPTS_KEY) as? Int) ?: 0
            // Counts 0 to 4 each schedule a retry, so after five tries the characters keep their
            // color but get no background boxes.
            if (attempts < 5) {
                doc.putProperty(HIGHLIGHT_ATTEMPTS_KEY, attempts + 1)
                // Deferring gives the component a chance to be added to a window before the next
                // search.
                SwingUtilities.invokeLater { highlightInDocument(doc) }
            }
            return
        }

        val highlighter = textComponent.highlighter
        val painter = FileTokenRoundedHighlightPainter(Style.Colors.fileTokenBackground)

        @Suppress("UNCHECKED_CAST")
        val tagList = (doc.getProperty(HIGHLIGHT_TAGS_KEY) as? MutableList<Any>)
            ?: mutableListOf<Any>().also { doc.putProperty(HIGHLIGHT_TAGS_KEY, it) }

        // The tag list is cleared even if a removal throws.
        tagList.forEach { tag -> runCatching { highlighter.removeHighlight(tag) } }
        tagList.clear()

        tokenRanges.forEach { (start, endExclusive) ->
            runCatching {
                // All tokens share one painter; a failed add is skipped and records no tag.
                val tag = highlighter.addHighlight(start, endExclusive, painter)
                tagList.add(tag)
            }
        }
    }

    private fun findOwningComponent(doc: Document): JTextComponent? {
        Window.getWindows().forEach { window ->
            val comp = findComponentWithDocument(window, doc)
            if (comp != null) return comp
        }
        return null
    }

    private fun findComponentWithDocument(root: Component, doc: Document): JTextComponent? {
        if (root is JTextComponent && root.document === doc) return root
        if (root is Container) {
            root.components.forEach { child ->
                val match = findComponentWithDocument(child, doc)
                if (match != null) return match
            }
        }
        return null
    }

    /**
     * Paints a rounded highlight behind file/tool tokens.
     */
    private class FileTokenRoundedHighlightPainter(
        private val background: Color,
        private val border: Color? = null,
        private val baseArc: Float = 12f,
    ) : LayeredHighlighter.LayerPainter() {
        override fun paint(g: Graphics, startOffset: Int, endOffset: Int, bounds: Shape?, c: JTextComponent?) {
            // Intentionally empty; painting is done in paintLayer
        }

        override fun paintLayer(
            g: Graphics,
            start: Int,
            endExclusive: Int,
            viewBounds: Shape,
            editor: JTextComponent,
            view: View,
        ): Shape {
            // Works on a copy so the antialiasing hint doesn't leak to other painting; the copy is
            // disposed in finally.
            val g2 = (g.create() as Graphics2D).apply {
                setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            }
            try {
                val startRect = runCatching { editor.modelToView2D(start)?.bounds }.getOrNull()
                if (startRect != null) {
                    val r = Rectangle(startRect)
                    // Compute width of the highlighted substring
                    val width = runCatching {
                        // The rectangle from modelToView2D is only caret-wide, so the width comes
                        // from measuring the token text in the component's font.
                        val len = (endExclusive - start).coerceAtLeast(0)
                        if (len > 0) {
                            val txt = editor.document.getText(start, len)
                            val fm = editor.getFontMetrics(editor.font)
                            fm.stringWidth(txt)
                        } else r.width
                    }.getOrDefault(r.width)
                    // A zero measured width keeps the start rectangle's width.
                    if (width > 0) r.width = width

                    val padH = 2
                    val padV = 2
                    val x = (r.x - padH).toFloat()
                    val y = (r.y - padV).toFloat()
                    val w = (r.width + padH * 2).toFloat()
                    val h = (r.height + padV * 2).toFloat()
                    // The arc is capped at two pixels less than the box height: a 16px line gives
                    // h = 20 and arc = min(12, 18) = 12, while h = 10 gives arc 8.
                    val arc = minOf(baseArc, (h - 2f).coerceAtLeast(0f))

                    val shape = RoundRectangle2D.Float(x, y, w, h, arc, arc)
                    g2.color = background
                    g2.fill(shape)
                    border?.let {
                        g2.color = it
                        g2.draw(shape)
                    }
                }
            } finally {
                g2.dispose()
            }
            return viewBounds
        }
    }
}
