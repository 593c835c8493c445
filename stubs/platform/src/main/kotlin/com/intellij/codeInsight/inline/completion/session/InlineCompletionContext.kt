// Stand-in for the IntelliJ Platform's InlineCompletionContext: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion.session

import com.intellij.codeInsight.inline.completion.InlineCompletionFontUtils
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionSkipTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionTextElement
import com.intellij.lang.Language
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.Font
import java.awt.Graphics
import java.awt.Rectangle

/**
 * The shown part of a session: the elements drawn as grey inlays from [startOffset] (first line inline at the caret,
 * further lines in a block below it). Its user data holds the active variant's data. Disposed with its session.
 */
class InlineCompletionContext internal constructor(
    val editor: Editor,
    val language: Language?,
    expectedStartOffset: Int,
) : UserDataHolderBase(), Disposable {
    @Volatile var startOffset: Int = expectedStartOffset
        internal set
    @Volatile var elements: List<InlineCompletionElement> = emptyList()
        private set
    private val inlays = ArrayList<Inlay<*>>()
    @Volatile var isDisposed: Boolean = false
        private set

    /** The text the shown elements make up (what a full insertion adds, skipped text included). */
    fun textToInsert(): String = elements.joinToString("") { it.text }

    fun isCurrentlyDisplaying(): Boolean = !isDisposed && inlays.isNotEmpty()

    fun startOffset(): Int = startOffset

    /** Draws [shown] at [offset] (EDT). */
    internal fun render(shown: List<InlineCompletionElement>, offset: Int) {
        clear()
        if (isDisposed) return
        elements = shown
        startOffset = offset
        var o = offset.coerceIn(0, editor.document.textLength)
        var block: StringBuilder? = null
        var blockAttrs: TextAttributes? = null
        for (e in shown) {
            // After the first line break, every later element goes into one block drawn in a
            // single colour, skip text included. On the IntelliJ Platform each element renders
            // itself with its own attributes, and skip text is never drawn.
            if (block != null) { block.append(e.text); continue }
            if (e is InlineCompletionSkipTextElement) { o = (o + e.text.length).coerceAtMost(editor.document.textLength); continue }
            val attrs = (e as? InlineCompletionTextElement)?.getAttributes?.invoke(editor) ?: InlineCompletionFontUtils.attributes(editor)
            val nl = e.text.indexOf('\n')
            val first = if (nl < 0) e.text else e.text.substring(0, nl)
            if (first.isNotEmpty()) editor.inlayModel.addInlineElement(o, true, LineRenderer(first, attrs))?.let { inlays += it }
            if (nl >= 0) { block = StringBuilder(e.text.substring(nl + 1)); blockAttrs = attrs }
        }
        if (block != null) {
            val lines = block.toString().split('\n')
            editor.inlayModel.addBlockElement(o, true, false, 0, BlockRenderer(lines, blockAttrs ?: InlineCompletionFontUtils.attributes(editor)))
                ?.let { inlays += it }
        }
    }

    /** Removes the inlays (EDT). */
    internal fun clear() {
        val list = inlays.toList()
        inlays.clear()
        list.forEach { Disposer.dispose(it) }
    }

    override fun dispose() {
        isDisposed = true
        clear()
    }

    private abstract class GhostRenderer(val attrs: TextAttributes) : EditorCustomElementRenderer {
        fun font(inlay: Inlay<*>): Font = inlay.editor.contentComponent.font.deriveFont(attrs.fontType)
        fun expand(s: String): String = s.replace("\t", "    ")
        fun left(inlay: Inlay<*>): Int = inlay.editor.contentComponent.insets.left
    }

    private class LineRenderer(val text: String, attrs: TextAttributes) : GhostRenderer(attrs) {
        override fun calcWidthInPixels(inlay: Inlay<*>): Int =
            inlay.editor.contentComponent.getFontMetrics(font(inlay)).stringWidth(expand(text)).coerceAtLeast(1)

        override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
            g.font = font(inlay)
            g.color = attrs.foregroundColor ?: InlineCompletionFontUtils.color(inlay.editor)
            g.drawString(expand(text), targetRegion.x, targetRegion.y + g.fontMetrics.ascent)
        }
    }

    private class BlockRenderer(val lines: List<String>, attrs: TextAttributes) : GhostRenderer(attrs) {
        override fun calcWidthInPixels(inlay: Inlay<*>): Int {
            val fm = inlay.editor.contentComponent.getFontMetrics(font(inlay))
            return left(inlay) + (lines.maxOfOrNull { fm.stringWidth(expand(it)) } ?: 0) + 4
        }

        override fun calcHeightInPixels(inlay: Inlay<*>): Int = inlay.editor.lineHeight * lines.size

        override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
            // the room the editor leaves below the line for the block is cleared first
            g.color = inlay.editor.contentComponent.background
            g.fillRect(0, targetRegion.y, inlay.editor.contentComponent.width, targetRegion.height)
            g.font = font(inlay)
            g.color = attrs.foregroundColor ?: InlineCompletionFontUtils.color(inlay.editor)
            val lh = inlay.editor.lineHeight
            for ((i, line) in lines.withIndex()) g.drawString(expand(line), left(inlay), targetRegion.y + i * lh + g.fontMetrics.ascent)
        }
    }

    companion object {
        @JvmStatic
        fun getOrNull(editor: Editor): InlineCompletionContext? = InlineCompletionSession.getOrNull(editor)?.context
    }
}
