package com.intellij.openapi.editor.impl
// Stand-in for the IntelliJ Platform's InlayModelImpl: a plain host implementation, not the real platform.
// Inline inlays are painted over the text; block inlays get room of their height above or below their line (EditorComponentImpl's view).
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.*
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.Point
import java.awt.Rectangle
import java.util.concurrent.CopyOnWriteArrayList

class InlayModelImpl(private val editor: EditorImpl) : InlayModel {
    private val inlays = CopyOnWriteArrayList<InlayImpl<*>>()
    private val listeners = CopyOnWriteArrayList<InlayModel.Listener>()

    fun allInlays(): List<InlayImpl<*>> = inlays.filter { it.isValid }

    private fun <T : EditorCustomElementRenderer> add(offset: Int, related: Boolean, placement: Inlay.Placement, priority: Int, renderer: T): Inlay<T>? {
        if (offset < 0 || offset > editor.document.textLength) return null
        val inlay = InlayImpl(this, offset, related, placement, priority, renderer)
        inlays += inlay
        listeners.forEach { it.onAdded(inlay) }
        relayout()
        return inlay
    }

    override fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, relatesToPrecedingText: Boolean, priority: Int, renderer: T): Inlay<T>? =
        add(offset, relatesToPrecedingText, Inlay.Placement.INLINE, priority, renderer)
    override fun <T : EditorCustomElementRenderer> addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, renderer: T): Inlay<T>? =
        add(offset, relatesToPrecedingText, if (showAbove) Inlay.Placement.ABOVE_LINE else Inlay.Placement.BELOW_LINE, priority, renderer)
    override fun <T : EditorCustomElementRenderer> addAfterLineEndElement(offset: Int, relatesToPrecedingText: Boolean, renderer: T): Inlay<T>? =
        add(offset, relatesToPrecedingText, Inlay.Placement.AFTER_LINE_END, 0, renderer)

    /**
     * Sorted by offset only, so the priority given at creation plays no part, whereas the platform
     * uses it to order inlays that share one offset.
     */
    private fun inRange(p: Inlay.Placement, s: Int, e: Int) = allInlays().filter { it.placement == p && it.offset in s..e }.sortedBy { it.offset }
    override fun getInlineElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>> = inRange(Inlay.Placement.INLINE, startOffset, endOffset)
    override fun getBlockElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>> =
        allInlays().filter { (it.placement == Inlay.Placement.ABOVE_LINE || it.placement == Inlay.Placement.BELOW_LINE) && it.offset in startOffset..endOffset }
    override fun getAfterLineEndElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>> = inRange(Inlay.Placement.AFTER_LINE_END, startOffset, endOffset)
    override fun getAfterLineEndElementsForLogicalLine(logicalLine: Int): List<Inlay<*>> {
        val d = editor.document
        if (logicalLine !in 0 until d.lineCount) return emptyList()
        return getAfterLineEndElementsInRange(d.getLineStartOffset(logicalLine), d.getLineEndOffset(logicalLine))
    }
    /**
     * The visual line is taken as a document line number, so folding and soft wraps are ignored
     * here; the platform's visual lines take both into account.
     */
    override fun getBlockElementsForVisualLine(visualLine: Int, above: Boolean): List<Inlay<*>> {
        val d = editor.document
        if (visualLine !in 0 until d.lineCount) return emptyList()
        val p = if (above) Inlay.Placement.ABOVE_LINE else Inlay.Placement.BELOW_LINE
        return allInlays().filter { it.placement == p && d.getLineNumber(it.offset.coerceAtMost(d.textLength)) == visualLine }
    }
    override fun getElementAt(point: Point): Inlay<*>? = allInlays().firstOrNull { it.bounds?.contains(point) == true }
    override fun addListener(listener: InlayModel.Listener, disposable: Disposable) {
        listeners += listener; Disposer.register(disposable, object : Disposable { override fun dispose() { listeners -= listener } })
    }
    internal fun remove(inlay: InlayImpl<*>) {
        if (inlays.remove(inlay)) { listeners.forEach { it.onRemoved(inlay) }; relayout() }
    }
    internal fun updated(inlay: InlayImpl<*>) { listeners.forEach { it.onUpdated(inlay) }; relayout() }
    private fun relayout() { editor.textArea.revalidate(); editor.component.repaint() }

    private fun blockLine(inlay: Inlay<*>): Int = editor.document.let { it.getLineNumber(inlay.offset.coerceIn(0, it.textLength)) }
    private fun blocks(): List<InlayImpl<*>> = allInlays().filter { it.placement == Inlay.Placement.ABOVE_LINE || it.placement == Inlay.Placement.BELOW_LINE }

    /** Host: the height of the block inlays before [line]'s text: those above it and those above or below the lines before it. */
    fun blockSpaceBefore(line: Int): Int = blocks().sumOf { val l = blockLine(it); if (l < line || (l == line && it.placement == Inlay.Placement.ABOVE_LINE)) it.heightInPixels else 0 }
    internal fun disposeAll() { inlays.toList().forEach { Disposer.dispose(it) } }

    class InlayImpl<T : EditorCustomElementRenderer> internal constructor(
        private val model: InlayModelImpl, offset: Int, override val isRelatedToPrecedingText: Boolean,
        override val placement: Inlay.Placement, val priority: Int, override val renderer: T,
    ) : UserDataHolderBase(), Inlay<T> {
        private val marker = model.editor.document.createRangeMarker(offset, offset).also { it.isGreedyToRight = !isRelatedToPrecedingText; it.isGreedyToLeft = isRelatedToPrecedingText }
        private var disposed = false
        override val editor: Editor get() = model.editor
        override val offset: Int get() = marker.startOffset
        override val isValid: Boolean get() = !disposed && marker.isValid
        /**
         * Recomputed from the renderer on every read, and 0 when the renderer throws; the
         * platform's inlay keeps the width measured at creation or on update() and lets the
         * renderer's exception through.
         */
        override val widthInPixels: Int get() = try { renderer.calcWidthInPixels(this) } catch (e: Exception) { 0 }
        /**
         * A throwing renderer gives the editor's line height here, whereas the platform lets the
         * exception through.
         */
        override val heightInPixels: Int get() = try { renderer.calcHeightInPixels(this) } catch (e: Exception) { model.editor.lineHeight }
        override val visualPosition: VisualPosition get() = model.editor.offsetToVisualPosition(offset)
        override val bounds: Rectangle?
            get() {
                if (!isValid) return null
                val ed = model.editor
                val ta = ed.textArea
                val len = ta.document.length
                return try {
                    when (placement) {
                        Inlay.Placement.INLINE -> {
                            val r = ta.modelToView2D(offset.coerceAtMost(len))
                            Rectangle(r.x.toInt(), r.y.toInt(), widthInPixels, r.height.toInt())
                        }
                        Inlay.Placement.AFTER_LINE_END -> {
                            val line = ed.document.getLineNumber(offset.coerceAtMost(ed.document.textLength))
                            val r = ta.modelToView2D(ed.document.getLineEndOffset(line).coerceAtMost(len))
                            Rectangle(r.x.toInt() + 4, r.y.toInt(), widthInPixels, r.height.toInt())
                        }
                        Inlay.Placement.ABOVE_LINE, Inlay.Placement.BELOW_LINE -> {
                            val line = ed.document.getLineNumber(offset.coerceAtMost(ed.document.textLength))
                            val r = ta.modelToView2D(ed.document.getLineStartOffset(line).coerceAtMost(len))
                            val w = widthInPixels.takeIf { it > 0 } ?: ta.width
                            // stacked in the order they were added: the first above a line is the topmost, the first below it the nearest
                            val same = model.blocks().filter { it.placement == placement && model.blockLine(it) == line }
                            val i = same.indexOf(this)
                            if (placement == Inlay.Placement.ABOVE_LINE) Rectangle(0, r.y.toInt() - same.drop(i).sumOf { it.heightInPixels }, w, heightInPixels)
                            else Rectangle(0, (r.y + r.height).toInt() + same.take(i).sumOf { it.heightInPixels }, w, heightInPixels)
                        }
                    }
                } catch (e: Exception) { null }
            }
        override fun update() = model.updated(this)
        override fun repaint() { model.editor.textArea.repaint() }
        override fun dispose() {
            if (disposed) return
            disposed = true
            marker.dispose()
            // as the platform's: the renderer is left to its owner (one that recreates its inlay keeps on living)
            model.remove(this)
        }
    }
}
