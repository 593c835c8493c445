package com.intellij.openapi.editor
// Stand-in for the IntelliJ Platform's Inlay: a plain host implementation, not the real platform.
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolder
import java.awt.Rectangle

interface Inlay<T : EditorCustomElementRenderer> : Disposable, UserDataHolder {
    val editor: Editor
    val renderer: T
    val offset: Int
    val isValid: Boolean
    val isRelatedToPrecedingText: Boolean
    val placement: Placement
    val widthInPixels: Int
    val heightInPixels: Int
    val bounds: Rectangle?
    val visualPosition: VisualPosition
    val properties: InlayProperties? get() = null
    fun update()
    fun repaint()

    enum class Placement { INLINE, ABOVE_LINE, BELOW_LINE, AFTER_LINE_END }
}
