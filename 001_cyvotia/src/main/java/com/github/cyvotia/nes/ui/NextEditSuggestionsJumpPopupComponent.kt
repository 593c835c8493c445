package com.github.cyvotia.nes.ui

import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel

/** Tells that a next-edit suggestion waits outside the visible part of the editor; accepting jumps there. */
class NextEditSuggestionsJumpPopupComponent : JPanel(BorderLayout()) {
    init {
        border = JBUI.Borders.empty(4, 8)
        add(JLabel("Next edit suggestion out of view: accept to jump to it"), BorderLayout.CENTER)
    }
}
