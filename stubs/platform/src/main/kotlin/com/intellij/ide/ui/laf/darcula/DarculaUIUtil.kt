// Stand-in for the IntelliJ Platform's DarculaUIUtil: a plain host implementation, not the real platform.
package com.intellij.ide.ui.laf.darcula

import com.intellij.ui.JBColor
import com.intellij.util.ui.JBValue
import java.awt.Color

object DarculaUIUtil {
    /** Width of the focus ring around a component. */
    @JvmField val BW: JBValue = JBValue(3f)

    /** Width of a component's outline. */
    @JvmField val LW: JBValue = JBValue(1f)

    /** Outline colour of a text field or button: the focus colour when focused, grey otherwise, lighter when disabled. */
    @JvmStatic
    fun getOutlineColor(enabled: Boolean, focused: Boolean): Color = when {
        !enabled -> JBColor(Color(0xCF, 0xCF, 0xCF), Color(0x5E, 0x60, 0x60))
        focused -> JBColor(Color(0x87, 0xAF, 0xDA), Color(0x46, 0x6D, 0x94))
        else -> JBColor(Color(0xC4, 0xC4, 0xC4), Color(0x5E, 0x60, 0x60))
    }
}
