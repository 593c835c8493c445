// Stand-in for the IntelliJ Platform's JBFont: a plain host implementation, not the real platform.
package com.intellij.util.ui

import java.awt.Font
import javax.swing.UIManager
import javax.swing.plaf.FontUIResource

open class JBFont(font: Font) : FontUIResource(font) {
    fun asBold(): JBFont = JBFont(deriveFont(Font.BOLD))
    fun asItalic(): JBFont = JBFont(deriveFont(Font.ITALIC))
    fun asPlain(): JBFont = JBFont(deriveFont(Font.PLAIN))
    fun biggerOn(delta: Float): JBFont = JBFont(deriveFont(size2D + delta))
    fun lessOn(delta: Float): JBFont = JBFont(deriveFont(size2D - delta))

    companion object {
        private fun base(): Font = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 13)
        @JvmStatic fun create(font: Font): JBFont = font as? JBFont ?: JBFont(font)
        // tryToScale is ignored here; the platform scales the font by the UI scale when it is
        // true.
        @JvmStatic fun create(font: Font, tryToScale: Boolean): JBFont = create(font)
        @JvmStatic fun label(): JBFont = JBFont(base())
        @JvmStatic fun regular(): JBFont = label()
        @JvmStatic fun small(): JBFont = JBFont(base().deriveFont(base().size2D - 2f))
        @JvmStatic fun smallOrNewUiMedium(): JBFont = small()
        @JvmStatic fun medium(): JBFont = JBFont(base().deriveFont(base().size2D - 1f))
        @JvmStatic fun h1(): JBFont = JBFont(base().deriveFont(Font.BOLD, base().size2D + 9f))
        @JvmStatic fun h2(): JBFont = JBFont(base().deriveFont(base().size2D + 5f))
        @JvmStatic fun h3(): JBFont = JBFont(base().deriveFont(base().size2D + 3f))
        @JvmStatic fun h4(): JBFont = JBFont(base().deriveFont(Font.BOLD, base().size2D + 1f))
    }
}
