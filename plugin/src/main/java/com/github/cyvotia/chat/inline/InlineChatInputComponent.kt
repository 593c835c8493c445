/*
 * Provides the multi-line, word-wrapped text input for inline chat, built for an
 * InlineChatInputPanel. Pressing Escape asks InlineChatService to close that panel's inline chat
 * component. Every keyboard shortcut that the active keymap assigns to EditorDeleteLine is rebound
 * here to a local action, which deletes from the caret back to the start of the line. This lets
 * the usual delete-line keys work inside the text area.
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
    override fun actionPerformed(e: ActionEvent?) = InlineChatService.closeInlineChat(inlineChatInputPanel.inlineChatComponent)
  }

  // Deletes from the caret back to the start of the current line
  private val deleteLineAction = object : AbstractAction() {
    override fun actionPerformed(e: ActionEvent?) {
      val cursorPos = caretPosition
      val lineNum = getLineOfOffset(cursorPos)
      var lineStart = getLineStartOffset(lineNum)

      // On any line after the first, the range also takes in the newline that ends the previous
      // line: with text "ab\ncd" and the caret at 5, lineStart becomes 3 - 1 = 2, leaving "ab"
      // with the caret at 2.
      ApplicationManager.getApplication().runWriteAction(Runnable {
        if (lineNum > 0) {
          // Use the end of the prev line if deleting to the start of the current line
          val previousLineEnd = getLineEndOffset(lineNum - 1)
          lineStart = previousLineEnd - 1
        }

        text = text.removeRange(lineStart, cursorPos)
        caretPosition = lineStart
      })
    }
  }

  fun updatePlaceholder(text: String) {
    getEmptyText().text = text
    repaint()
  }

  init {
    // Transparent background so the surrounding panel shows through.
    isOpaque = false
    isFocusable = true

    lineWrap = true
    wrapStyleWord = true
    font = Font.medium
    // Empty padding of 8 pixels above and below and 5 pixels at each side.
    border = BorderFactory.createEmptyBorder(8, 5, 8, 5)

    actionMap.put("closeOnEscape", closeOnEscapeAction)
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeOnEscape")

    // Checks if the active keymap contains the deleteLine action
    if (KeymapManager.getInstance().activeKeymap.actionIds.contains("EditorDeleteLine")) {
      // Mirror the shortcuts defined for EditorDeleteLine in the active keymap.
      for (shortcut in KeymapManager.getInstance().activeKeymap.getShortcuts("EditorDeleteLine")) {
        // Mouse and other non-keyboard shortcuts are ignored.
        if (shortcut is KeyboardShortcut) {
          actionMap.put("deleteLine", deleteLineAction)
          // For a two-stroke shortcut, each stroke is bound separately, so either key pressed
          // alone triggers the deletion.
          inputMap.put(shortcut.firstKeyStroke, "deleteLine")

          // Second KeyStroke may be null
          if (shortcut.secondKeyStroke != null) inputMap.put(shortcut.secondKeyStroke, "deleteLine")
        }
      }
    }
  }

}
