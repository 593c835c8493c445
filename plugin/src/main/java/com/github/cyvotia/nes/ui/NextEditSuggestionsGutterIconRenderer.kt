/*
 * Supplies the icon, tooltip and click action for the suggestion's gutter mark, and passes the
 * click to the controller given at construction.
 */
package com.github.cyvotia.nes.ui

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.nes.controller.NextEditSuggestionsController
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.GutterIconRenderer
import javax.swing.Icon

/** The gutter icon on a next-edit suggestion's first line; clicking it accepts the suggestion. */
class NextEditSuggestionsGutterIconRenderer(
    private val editor: Editor,
    private val controller: NextEditSuggestionsController,
) : GutterIconRenderer() {
    override fun getIcon(): Icon = CopilotIcons.COPILOT

    override fun getTooltipText(): String = "Accept the next edit suggestion"

    override fun getClickAction(): AnAction = object : AnAction() {
        override fun actionPerformed(e: AnActionEvent) = controller.applySuggestion()
    }

    /**
     * GutterIconRenderer needs value equality. Renderers for the same editor and controller are
     * equal, and hashCode combines the same two fields so equal renderers hash alike.
     */
    override fun equals(other: Any?): Boolean =
        other is NextEditSuggestionsGutterIconRenderer && other.editor == editor && other.controller == controller

    override fun hashCode(): Int = 31 * editor.hashCode() + controller.hashCode()
}
