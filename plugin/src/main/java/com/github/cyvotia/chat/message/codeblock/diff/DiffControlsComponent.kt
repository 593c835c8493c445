package com.github.cyvotia.chat.message.codeblock.diff

import com.github.cyvotia.style.Style
import com.intellij.openapi.actionSystem.impl.ActionButton
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** The bar above an inline diff: the view picker on the left, the diff's buttons on the right. */
class DiffControlsComponent(
    buttons: Array<ActionButton>,
    viewPicker: JComponent,
) : JPanel(BorderLayout()) {
    init {
        isOpaque = false
        border = Style.Borders.CodeBlockDiffBannerBorder
        add(JPanel().apply { isOpaque = false; add(viewPicker) }, BorderLayout.WEST)
        add(JPanel().apply { isOpaque = false; buttons.forEach { add(it) } }, BorderLayout.EAST)
    }
}
