/*
 * Text area for typing inline-chat input: transparent, word-wrapping, and bound to its panel so
 * Escape closes it. It also reuses the active keymap's EditorDeleteLine shortcuts to erase from
 * the start of the caret's line up to the caret.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.ui.Font
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.ui.components.JBTextArea
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.KeyStroke

class InlineChatInputComponent(
    inlineChatInputPanel: InlineChatInputPanel
) : JBTextArea() {
    private val closeOnEscapeAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            inlineChatInputPanel.close()
        }
    }

    private val deleteLineAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            val currentOffset = caretPosition
            val currentLine = getLineOfOffset(currentOffset)

            var startOffset = getLineStartOffset(currentLine)

            ApplicationManager.getApplication().runWriteAction {
                // On the first line there is no earlier line break, so deletion starts at offset
                // 0.
                if (currentLine > 0) {
                    // also remove the line break that ends the previous line
                    val previousLineEndOffset = getLineEndOffset(currentLine - 1)
                    startOffset = previousLineEndOffset - 1
                }

                text = text.removeRange(startOffset, currentOffset)
                caretPosition = startOffset
            }
        }
    }

    init {
        // Non-opaque so the area paints no background of its own.
        isOpaque = false
        isFocusable = true

        lineWrap = true
        wrapStyleWord = true

        font = Font.medium
        border = BorderFactory.createEmptyBorder(8, 5, 8, 5)

        actionMap.put("closeOnEscape", closeOnEscapeAction)
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeOnEscape")

        // Bindings are added only if the active keymap has the EditorDeleteLine action.
        KeymapManager.getInstance().activeKeymap
            .actionIds.find { it == "EditorDeleteLine" }
            ?.also {
                KeymapManager.getInstance().activeKeymap.getShortcuts(it).forEach {
                    // Non-keyboard shortcuts, such as mouse ones, are skipped.
                    if (it is KeyboardShortcut) {
                        actionMap.put("deleteLine", deleteLineAction)
                        inputMap.put(it.firstKeyStroke, "deleteLine")

                        // A second keystroke is bound on its own as well, so either key of the
                        // shortcut triggers the deletion.
                        if (it.secondKeyStroke != null) {
                            inputMap.put(it.secondKeyStroke, "deleteLine")
                        }
                    }
                }
            }
    }
}
