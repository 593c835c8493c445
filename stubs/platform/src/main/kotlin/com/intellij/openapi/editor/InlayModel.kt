package com.intellij.openapi.editor
// Stand-in for the IntelliJ Platform's InlayModel: a plain host implementation, not the real platform.
import com.intellij.openapi.Disposable
import java.awt.Point

interface InlayModel {
    fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, renderer: T): Inlay<T>? = addInlineElement(offset, false, renderer)
    fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, relatesToPrecedingText: Boolean, renderer: T): Inlay<T>? =
        addInlineElement(offset, relatesToPrecedingText, 0, renderer)
    fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, relatesToPrecedingText: Boolean, priority: Int, renderer: T): Inlay<T>?
    fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, properties: InlayProperties, renderer: T): Inlay<T>? =
        addInlineElement(offset, properties.isRelatedToPrecedingText, properties.priority, renderer)
    fun <T : EditorCustomElementRenderer> addBlockElement(
        offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, renderer: T,
    ): Inlay<T>?
    fun <T : EditorCustomElementRenderer> addBlockElement(offset: Int, properties: InlayProperties, renderer: T): Inlay<T>? =
        addBlockElement(offset, properties.isRelatedToPrecedingText, properties.isShownAbove, properties.priority, renderer)
    fun <T : EditorCustomElementRenderer> addAfterLineEndElement(offset: Int, relatesToPrecedingText: Boolean, renderer: T): Inlay<T>?
    fun <T : EditorCustomElementRenderer> addAfterLineEndElement(offset: Int, properties: InlayProperties, renderer: T): Inlay<T>? =
        addAfterLineEndElement(offset, properties.isRelatedToPrecedingText, renderer)
    fun getInlineElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>>
    fun <T> getInlineElementsInRange(startOffset: Int, endOffset: Int, type: Class<T>): List<Inlay<out T>> where T : EditorCustomElementRenderer =
        @Suppress("UNCHECKED_CAST") (getInlineElementsInRange(startOffset, endOffset).filter { type.isInstance(it.renderer) } as List<Inlay<out T>>)
    fun getBlockElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>>
    fun getAfterLineEndElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>>
    fun getAfterLineEndElementsForLogicalLine(logicalLine: Int): List<Inlay<*>>
    fun getBlockElementsForVisualLine(visualLine: Int, above: Boolean): List<Inlay<*>>
    fun getElementAt(point: Point): Inlay<*>?
    fun hasInlineElementAt(offset: Int): Boolean = getInlineElementsInRange(offset, offset).isNotEmpty()
    /**
     * The batchMode flag is ignored here and the operation just runs, while the platform uses
     * batch mode to speed up many inlay changes at once.
     */
    fun execute(batchMode: Boolean, operation: Runnable) = operation.run()
    fun addListener(listener: Listener, disposable: Disposable)

    interface Listener : java.util.EventListener {
        fun onAdded(inlay: Inlay<*>) {}
        fun onUpdated(inlay: Inlay<*>) {}
        fun onRemoved(inlay: Inlay<*>) {}
    }
    open class SimpleAdapter : Listener
}
