/*
 * Shows the inline chat gutter icon while an editor has a selection and removes it when the
 * selection is gone. Placement is skipped when the gutter icon setting is off. The icon is
 * re-added only when the selection's start line differs from the line recorded for this editor's
 * current icon.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.platform.utils.hasSelection
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener

/**
 * This selection listener is registered when the editor is created and it is used to show/hide the inline chat gutter
 * icon.
 */
class OnEditorCreatedSelectionListener(private val editor: Editor) : SelectionListener {
    override fun selectionChanged(e: SelectionEvent) {
        if (!editor.hasSelection) {
            InlineChatGutterIcon.gutterIcons[editor]?.let {
                InlineChatGutterIcon.removeGutterIcon(editor, it.highlighter)
            }
            return
        }

        if (!CopilotApplicationSettings.settings().inlineChatGutterIcon) {
            return
        }

        // The icon goes on the line where the selection starts; lines outside the document are
        // ignored.
        val line = editor.document.getLineNumber(e.newRange.startOffset)

        if (line < 0 || line >= editor.document.lineCount) {
            return
        }

        if (InlineChatGutterIcon.gutterIcons[editor]?.line != line) {
            InlineChatGutterIcon.addGutterIcon(editor, line)
        }
    }
}
