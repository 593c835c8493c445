/*
 * A banner for the chat window: an information icon beside the content a subclass supplies, on a
 * bordered, lightly tinted background.
 */
package com.github.cyvotia.chat.panels

import com.intellij.icons.AllIcons
import com.intellij.ui.JBColor
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

abstract class InfoPanel : JPanel(BorderLayout(8, 0)) {
    /**
     * The banner's text and links; called once, while the panel is built.
     */
    abstract fun content(): Component

    init {
        background = JBColor(0xEAF2FF, 0x25324D)
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 1, 0, JBColor.border()),
            BorderFactory.createEmptyBorder(6, 8, 6, 8)
        )
        add(JLabel(AllIcons.General.Information).apply { verticalAlignment = SwingConstants.TOP }, BorderLayout.WEST)
        add(content(), BorderLayout.CENTER)
    }
}
