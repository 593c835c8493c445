// Stand-in for the IntelliJ Platform's annotator highlighting pass: a plain host implementation, not the real platform.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.Language
import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JComponent

/**
 * Runs the `annotator` extensions registered for a file's language (or for any language) on every element of the
 * file open in an editor, and shows what they report: a wavy underline (red for errors, olive for warnings) whose
 * message is the text area's tooltip over it.
 */
object HostAnnotatorPass {
    private val LOG = Logger.getInstance(HostAnnotatorPass::class.java)
    private val MINE = Key.create<HighlightSeverity>("host.annotation")
    private val WAVES = Key.create<List<Any>>("host.annotationWaves")

    /** The annotations of [file] (off the EDT, in a read action). */
    fun annotate(file: PsiFile): List<Annotation> = ApplicationManager.getApplication().runReadAction(Computable {
        val annotators = annotatorsFor(file.language)
        if (annotators.isEmpty()) return@Computable emptyList()
        val result = ArrayList<Annotation>()
        for (element in SyntaxTraverser.psiTraverser(file).preOrderDfsTraversal()) {
            for (annotator in annotators) {
                val holder = AnnotationHolder(element)
                try { annotator.annotate(element, holder) } catch (e: Exception) { LOG.warn("Annotator ${annotator.javaClass.name} failed", e) }
                result += holder.annotations
            }
        }
        result
    })

    private fun annotatorsFor(language: Language): List<Annotator> {
        val area = ExtensionsAreaImpl.instance
        return area.getDescriptors("com.intellij.annotator")
            .filter { it.attributes["language"].let { id -> id == null || id == "any" || id == language.id } }
            .mapNotNull { area.instantiate(it) as? Annotator }
    }

    /** Replaces the annotations shown in [editor] by [annotations] (on the EDT). */
    fun show(editor: Editor, annotations: List<Annotation>) {
        val markup = editor.markupModel
        val old = markup.allHighlighters.filter { it.getUserData(MINE) != null }
        if (old.map { Triple(it.startOffset, it.endOffset, it.errorStripeTooltip) } == annotations.filter { it.message != null }
                .map { Triple(it.startOffset, it.endOffset, it.tooltip ?: it.message) }) return
        old.forEach { markup.removeHighlighter(it) }
        val area = editor.contentComponent as? javax.swing.text.JTextComponent
        editor.getUserData(WAVES)?.forEach { area?.highlighter?.removeHighlight(it) }
        val waves = ArrayList<Any>()
        val length = editor.document.textLength
        for (a in annotations) {
            if (a.message == null || a.startOffset > length) continue
            val error = a.severity >= HighlightSeverity.ERROR
            val color = if (error) Color(0xE0, 0x30, 0x30) else Color(0xB0, 0x90, 0x00)
            val h = markup.addRangeHighlighter(a.startOffset, a.endOffset.coerceAtMost(length),
                if (error) HighlighterLayer.ERROR else HighlighterLayer.WARNING,
                TextAttributes(null, null, color, EffectType.WAVE_UNDERSCORE), HighlighterTargetArea.EXACT_RANGE)
            h.putUserData(MINE, a.severity)
            h.errorStripeTooltip = a.tooltip ?: a.message
            // drawn by the text component over its background, under its text
            area?.highlighter?.addHighlight(a.startOffset, a.endOffset.coerceAtMost(length), WavePainter(color))?.let { waves += it }
        }
        editor.putUserData(WAVES, waves)
    }

    /** The messages of the annotations shown in [editor] at [offset]. */
    fun messagesAt(editor: Editor, offset: Int): List<String> = editor.markupModel.allHighlighters
        .filter { it.getUserData(MINE) != null && offset >= it.startOffset && offset <= it.endOffset }
        .mapNotNull { it.errorStripeTooltip as? String }

    /** Shows the message of the annotation under the mouse as the text area's tooltip. */
    fun tooltipAt(editor: Editor, component: JComponent, offset: Int) {
        component.toolTipText = messagesAt(editor, offset).joinToString("<br>").takeIf { it.isNotEmpty() }?.let { "<html>$it</html>" }
    }

    private class WavePainter(private val color: Color) : javax.swing.text.Highlighter.HighlightPainter {
        override fun paint(g: Graphics, s: Int, e: Int, bounds: java.awt.Shape, area: javax.swing.text.JTextComponent) {
            val r1 = area.modelToView2D(s) ?: return
            val r2 = area.modelToView2D(e) ?: return
            val g2 = g.create() as Graphics2D
            try {
                g2.color = color
                val y = (r1.y + r1.height - 2).toInt()
                val end = if (r2.y == r1.y) r2.x.toInt() else area.width
                var x = r1.x.toInt()
                while (x < end) {
                    g2.drawLine(x, y, x + 2, y - 2)
                    g2.drawLine(x + 2, y - 2, x + 4, y)
                    x += 4
                }
            } finally { g2.dispose() }
        }
    }
}
