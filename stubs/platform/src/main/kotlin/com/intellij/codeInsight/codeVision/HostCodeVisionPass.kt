// Stand-in for the IntelliJ Platform's code vision host: a plain host implementation, not the real platform.
package com.intellij.codeInsight.codeVision

import com.intellij.codeInsight.codeVision.settings.CodeVisionGroupSettingProvider
import com.intellij.codeInsight.codeVision.ui.model.ClickableTextCodeVisionEntry
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import java.awt.Color
import java.awt.Cursor
import java.awt.Font
import java.awt.Graphics
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.MouseEvent

/**
 * Asks the `codeInsight.codeVisionProvider` extensions for an editor's lenses and shows each lens as a small
 * clickable link. The host's text area has one height for all lines, so a lens is drawn after the end of the
 * first line of its range instead of on a line of its own above it. A group turned off on the Code Vision
 * settings (`config.codeVisionGroupSettingProvider`) shows no lenses.
 */
object HostCodeVisionPass {
    private val LOG = Logger.getInstance(HostCodeVisionPass::class.java)
    private val LENSES = Key.create<List<Inlay<*>>>("host.codeVisionLenses")

    /** Group ids turned off on the Code Vision settings. */
    val disabledGroups: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    fun providers(): List<CodeVisionProvider<*>> = ExtensionsAreaImpl.instance.getExtensions("com.intellij.codeInsight.codeVisionProvider")

    fun groupSettings(): List<CodeVisionGroupSettingProvider> = ExtensionsAreaImpl.instance.getExtensions("com.intellij.config.codeVisionGroupSettingProvider")

    /** Runs each enabled provider's UI-thread step (call on the EDT); gives the steps for [compute]. */
    fun precompute(editor: Editor): List<Pair<CodeVisionProvider<Any?>, Any?>> = providers()
        .filter { it.groupId !in disabledGroups }
        .mapNotNull { p ->
            @Suppress("UNCHECKED_CAST") val provider = p as CodeVisionProvider<Any?>
            try { provider to provider.precomputeOnUiThread(editor) } catch (e: Exception) { LOG.warn("Code vision ${p.id} failed", e); null }
        }

    /** The lenses of the providers (off the EDT). */
    fun compute(editor: Editor, steps: List<Pair<CodeVisionProvider<Any?>, Any?>>): List<Pair<TextRange, CodeVisionEntry>> = steps.flatMap { (provider, data) ->
        val state = try { provider.computeCodeVision(editor, data) } catch (e: Exception) { LOG.warn("Code vision ${provider.id} failed", e); CodeVisionState.READY_EMPTY }
        (state as? CodeVisionState.Ready)?.result ?: emptyList()
    }

    /** Replaces the lenses shown in [editor] (on the EDT). */
    fun show(editor: Editor, lenses: List<Pair<TextRange, CodeVisionEntry>>) {
        val length = editor.document.textLength
        val wanted = lenses.filter { it.first.startOffset <= length }
            .map { (range, entry) -> editor.document.getLineEndOffset(editor.document.getLineNumber(range.startOffset)) to entry }
        val shown = lenses(editor)
        if (shown.map { it.offset to (it.renderer as LensRenderer).entry.longPresentation } == wanted.map { it.first to it.second.longPresentation }) return
        editor.getUserData(LENSES)?.forEach { Disposer.dispose(it) }
        val inlays = wanted.mapNotNull { (offset, entry) -> editor.inlayModel.addAfterLineEndElement(offset, true, LensRenderer(entry)) }
        editor.putUserData(LENSES, inlays)
    }

    /** The lens inlays shown in [editor]. */
    fun lenses(editor: Editor): List<Inlay<*>> = editor.getUserData(LENSES).orEmpty().filter { it.isValid }

    /** The lens under [point] of the editor's text area, if any. */
    fun lensAt(editor: Editor, point: Point): Inlay<*>? = lenses(editor).firstOrNull { it.bounds?.contains(point) == true }

    /** Runs the lens's action, as a click on it does. */
    fun click(editor: Editor, lens: Inlay<*>, event: MouseEvent?) {
        val entry = (lens.renderer as LensRenderer).entry
        (entry as? ClickableTextCodeVisionEntry)?.onClick?.invoke(event, editor)
    }

    fun cursorAt(editor: Editor, point: Point): Cursor? = if (lensAt(editor, point) != null) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) else null

    class LensRenderer(val entry: CodeVisionEntry) : EditorCustomElementRenderer {
        private fun font(inlay: Inlay<*>) = inlay.editor.contentComponent.font.deriveFont(Font.PLAIN, inlay.editor.contentComponent.font.size2D - 1f)
        override fun calcWidthInPixels(inlay: Inlay<*>): Int = inlay.editor.contentComponent.getFontMetrics(font(inlay)).stringWidth(entry.longPresentation) + 16
        override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
            g.font = font(inlay)
            g.color = Color(0x80, 0x80, 0x80)
            val fm = g.fontMetrics
            val y = targetRegion.y + (targetRegion.height + fm.ascent - fm.descent) / 2
            g.drawString(entry.longPresentation, targetRegion.x + 12, y)
        }
        override fun toString(): String = entry.longPresentation
    }
}
