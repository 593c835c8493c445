/*
 * Builds the suggestion panel: a read-only text area with the suggestion text in the editor's
 * font, plus Accept and Dismiss buttons. Both buttons look up the editor's controller at click
 * time through NextEditSuggestionsManager, and do nothing when it has none.
 */
package com.github.cyvotia.nes.ui

import com.github.cyvotia.lang.agent.commands.NextEditSuggestionsResult
import com.github.cyvotia.nes.controller.NextEditSuggestionsManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextArea

/** Shows a next-edit suggestion's text beside its line, with buttons to accept or dismiss it. */
class NextEditSuggestionsPopupComponent(
    suggestion: NextEditSuggestionsResult.NextEditSuggestions,
    project: Project,
    private val editor: Editor,
) : JPanel(BorderLayout()) {
    init {
        border = JBUI.Borders.empty(4)
        val text = JTextArea(suggestion.text).apply {
            isEditable = false
            font = editor.contentComponent.font
        }
        add(text, BorderLayout.CENTER)
        val buttons = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0))
        buttons.add(JButton("Accept").apply {
            // Accept is ignored once the project is disposed. Dismiss has no such check and only
            // hides the popup.
            addActionListener { if (!project.isDisposed) NextEditSuggestionsManager.getInstance().getController(editor)?.applySuggestion() }
        })
        buttons.add(JButton("Dismiss").apply {
            addActionListener { NextEditSuggestionsManager.getInstance().getController(editor)?.hidePopup() }
        })
        add(buttons, BorderLayout.SOUTH)
    }
}
