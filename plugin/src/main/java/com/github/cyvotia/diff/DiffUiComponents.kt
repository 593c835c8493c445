/*
 * Builds the Swing pieces of the diff UI. These are a Keep button and an Undo button, each
 * labelled with its action's shortcut and sized to the editor's line height, and a read-only text
 * area that shows deleted text in the editor font on the deleted-line background.
 */
package com.github.cyvotia.diff

import com.github.cyvotia.platform.action.ShortCutUtil
import com.github.cyvotia.util.ButtonUtils
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import javax.swing.JButton
import javax.swing.JTextArea

object DiffUiComponents {
    /**
     * The shortcut label is looked up by action id when the button is created, so it is not
     * updated if the shortcut changes later.
     */
    fun createAcceptButton(editor: Editor, onClickAction: () -> Unit): JButton {
        return ButtonUtils.createButtonWithShortcut(
            text = "Keep",
            shortcut = ShortCutUtil.getShortcutForAction("copilot.diffBlock.accept"),
            bgColor = DiffConstants.Colors.ACCEPT_BUTTON,
            hoverColor = DiffConstants.Colors.ACCEPT_BUTTON_HOVER,
            action = onClickAction,
            height = editor.lineHeight
        )
    }

    fun createDiscardButton(editor: Editor, onClickAction: () -> Unit): JButton {
        return ButtonUtils.createButtonWithShortcut(
            text = "Undo",
            shortcut = ShortCutUtil.getShortcutForAction("copilot.diffBlock.discard"),
            bgColor = DiffConstants.Colors.DISCARD_BUTTON,
            hoverColor = DiffConstants.Colors.DISCARD_BUTTON_HOVER,
            action = onClickAction,
            height = editor.lineHeight
        )
    }

    fun createDeletionTextArea(editor: Editor, text: String): JTextArea {
        val textArea = JTextArea(text)
        textArea.apply {
            isEditable = false
            isOpaque = true
            background = DiffConstants.Colors.DELETED_LINE
            border = JBUI.Borders.empty()
            lineWrap = false
            wrapStyleWord = false
            // Uses the editor's plain font, with a fallback font when that font lacks glyphs in
            // the text.
            font = UIUtil.getFontWithFallbackIfNeeded(
                editor.colorsScheme.getFont(EditorFontType.PLAIN), text
            )

            val lineHeight = editor.lineHeight
            // rows equals the line count. For example, "a\nb\n" gives 3 because lines() counts the
            // empty line after the final break. If the line height is not positive, rows and
            // margin keep their defaults.
            if (lineHeight > 0) {
                rows = text.lines().size
                margin = JBUI.insets(2)
            }

            // The text area cannot take focus, so clicking it leaves keyboard focus in the editor.
            isFocusable = false
            isRequestFocusEnabled = false
        }
        return textArea
    }
}
