/*
 * Transparent GridBag row whose preferred, maximum and minimum heights are all pinned to 32 pixels
 * after JBUI scaling, so outer layouts can change its width but never its height.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.style.Style
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.awt.GridBagLayout
import javax.swing.JPanel

class CopilotChatInputToolBarPanel : JPanel(GridBagLayout()) {
    init {
        isOpaque = false

        border = Style.Borders.chatInputControlPanelBorder
    }

    override fun getPreferredSize(): Dimension {
        val size = super.getPreferredSize()
        size.height = JBUI.scale(32)
        return size
    }

    override fun getMaximumSize(): Dimension {
        val size = super.getMaximumSize()
        size.height = JBUI.scale(32)
        return size
    }

    override fun getMinimumSize(): Dimension {
        val size = super.getMinimumSize()
        // A minimum width of 0 lets the bar shrink horizontally below the combined minimum width
        // of its children.
        size.width = 0
        size.height = JBUI.scale(32)
        return size
    }
}
