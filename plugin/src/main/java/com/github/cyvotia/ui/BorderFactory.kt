/*
 * Creates line borders through Swing's factory. Colour defaults to the Darcula outline colour and
 * thickness defaults to 1, so callers may pass neither.
 */
package com.github.cyvotia.ui

import com.intellij.ide.ui.laf.darcula.DarculaUIUtil

import java.awt.Color

import javax.swing.border.Border

object BorderFactory {
    val DEFAULT_COLOR: Color = DarculaUIUtil.getOutlineColor(true, false)
    const val DEFAULT_THICKNESS = 1

    fun createLineBorder(
        color: Color = DEFAULT_COLOR,
        thickness: Int = DEFAULT_THICKNESS
    ): Border {
        return javax.swing.BorderFactory.createLineBorder(color, thickness)
    }
}
