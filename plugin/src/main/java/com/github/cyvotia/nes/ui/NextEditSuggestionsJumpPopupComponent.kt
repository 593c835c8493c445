package com.github.cyvotia.nes.ui

import com.github.cyvotia.nes.controller.NextEditSuggestionsManager
import com.intellij.openapi.editor.Editor
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

/** Tells that a next-edit suggestion waits outside the visible part of the editor; Accept jumps there. */
class NextEditSuggestionsJumpPopupComponent(private val editor: Editor) : JPanel(BorderLayout()) {
    init {
        border = JBUI.Borders.empty(4, 8)
        add(JLabel("Next edit suggestion out of view: accept to jump to it"), BorderLayout.CENTER)
        add(JButton("Accept").apply {
            addActionListener { NextEditSuggestionsManager.getInstance().getController(editor)?.applySuggestion() }
        }, BorderLayout.EAST)
    }
}
