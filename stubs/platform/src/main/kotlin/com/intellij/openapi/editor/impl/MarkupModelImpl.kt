package com.intellij.openapi.editor.impl
// Stand-in for the IntelliJ Platform's MarkupModelImpl: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.*
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.Color
import java.util.concurrent.CopyOnWriteArrayList

open class MarkupModelImpl(override val document: Document) : UserDataHolderBase(), MarkupModel {
    private val highlighters = CopyOnWriteArrayList<RangeHighlighterImpl>()
    var onChange: (() -> Unit)? = null

    override fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?, targetArea: HighlighterTargetArea): RangeHighlighter =
        add(RangeHighlighterImpl(this, startOffset, endOffset, layer, targetArea, null, textAttributes))
    override fun addRangeHighlighter(textAttributesKey: TextAttributesKey?, startOffset: Int, endOffset: Int, layer: Int, targetArea: HighlighterTargetArea): RangeHighlighter =
        add(RangeHighlighterImpl(this, startOffset, endOffset, layer, targetArea, textAttributesKey, null))
    override fun addLineHighlighter(line: Int, layer: Int, textAttributes: TextAttributes?): RangeHighlighter =
        add(RangeHighlighterImpl(this, lineStart(line), lineEnd(line), layer, HighlighterTargetArea.LINES_IN_RANGE, null, textAttributes))
    override fun addLineHighlighter(textAttributesKey: TextAttributesKey?, line: Int, layer: Int): RangeHighlighter =
        add(RangeHighlighterImpl(this, lineStart(line), lineEnd(line), layer, HighlighterTargetArea.LINES_IN_RANGE, textAttributesKey, null))

    /**
     * A line outside the document is clamped to the first or last line here, whereas the
     * platform's markup model throws IndexOutOfBoundsException for it.
     */
    private fun lineStart(line: Int) = document.getLineStartOffset(line.coerceIn(0, document.lineCount - 1))
    private fun lineEnd(line: Int) = document.getLineEndOffset(line.coerceIn(0, document.lineCount - 1))
    private fun add(h: RangeHighlighterImpl): RangeHighlighter { highlighters += h; changed(); return h }
    /**
     * Changes reach only onChange and EditorFactoryImplRepaint.repaintAll; the platform model
     * instead notifies its MarkupModelListeners.
     */
    internal fun changed() { onChange?.invoke(); EditorFactoryImplRepaint.repaintAll(document) }

    override fun removeHighlighter(rangeHighlighter: RangeHighlighter) {
        highlighters.remove(rangeHighlighter); rangeHighlighter.dispose(); changed()
    }
    override fun removeAllHighlighters() { highlighters.forEach { it.dispose() }; highlighters.clear(); changed() }
    override val allHighlighters: Array<RangeHighlighter> get() = highlighters.filter { it.isValid }.toTypedArray()

    class RangeHighlighterImpl internal constructor(
        private val model: MarkupModelImpl, start: Int, end: Int,
        override val layer: Int, override val targetArea: HighlighterTargetArea,
        override val textAttributesKey: TextAttributesKey?, private var attributes: TextAttributes?,
    ) : UserDataHolderBase(), RangeHighlighter {
        private val marker = model.document.createRangeMarker(start, end)
        override val document: Document get() = model.document
        override val startOffset: Int get() = marker.startOffset
        override val endOffset: Int get() = marker.endOffset
        override val isValid: Boolean get() = marker.isValid
        override var isGreedyToLeft: Boolean by marker::isGreedyToLeft
        override var isGreedyToRight: Boolean by marker::isGreedyToRight
        override fun dispose() { marker.dispose() }
        override fun getTextAttributes(scheme: EditorColorsScheme?): TextAttributes? =
            attributes ?: textAttributesKey?.let { (scheme ?: com.intellij.openapi.editor.colors.EditorColorsManager.getInstance().globalScheme).getAttributes(it) }
        override fun setTextAttributes(textAttributes: TextAttributes?) { attributes = textAttributes; model.changed() }
        override var gutterIconRenderer: GutterIconRenderer? = null
            set(value) { field = value; model.changed() }
        // Setting this or any field below does not call changed(), while the platform highlighter
        // notifies its markup model's listeners when they change.
        override var errorStripeMarkColor: Color? = null
        override var errorStripeTooltip: Any? = null
        override var isThinErrorStripeMark: Boolean = false
        override var isAfterEndOfLine: Boolean = false
        override var customRenderer: CustomHighlighterRenderer? = null
        override var lineSeparatorColor: Color? = null
        override var isGreedyToLeftHighlighter: Boolean = false
        override fun toString(): String = "RangeHighlighter($startOffset,$endOffset, layer=$layer)"
    }
}
