// Stand-in for the IntelliJ Platform's JBInsets: a plain host implementation, not the real platform.
package com.intellij.util.ui

import java.awt.Dimension
import java.awt.Insets
import java.awt.Rectangle

/**
 * Values are kept as given, while the platform's constructor scales each one by the UI scale.
 */
open class JBInsets(top: Int, left: Int, bottom: Int, right: Int) : Insets(top, left, bottom, right) {
    fun width(): Int = left + right
    fun height(): Int = top + bottom

    companion object {
        @JvmStatic fun create(top: Int, left: Int): JBInsets = JBInsets(top, left, top, left)
        @JvmStatic fun create(insets: Insets): JBInsets = JBInsets(insets.top, insets.left, insets.bottom, insets.right)
        @JvmStatic fun emptyInsets(): JBInsets = JBInsets(0, 0, 0, 0)
        @JvmStatic fun removeFrom(size: Dimension?, insets: Insets?) {
            if (size == null || insets == null) return
            size.width -= insets.left + insets.right
            size.height -= insets.top + insets.bottom
        }
        @JvmStatic fun removeFrom(rect: Rectangle?, insets: Insets?) {
            if (rect == null || insets == null) return
            rect.x += insets.left; rect.y += insets.top
            rect.width -= insets.left + insets.right
            rect.height -= insets.top + insets.bottom
        }
        @JvmStatic fun addTo(size: Dimension?, insets: Insets?) {
            if (size == null || insets == null) return
            size.width += insets.left + insets.right
            size.height += insets.top + insets.bottom
        }
    }
}
