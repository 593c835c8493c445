/*
 * Opens and closes a file and tool picker popup for a text input, depending on whether the
 * character just before the caret is '#'. Each updateState call queues a check on the Swing event
 * thread. The popup opens only on a hidden-to-shown change and closes on the reverse. Picking a
 * file turns the run of '#' before the caret into a "#file:" or "#tool:" reference, and picking an
 * action deletes that run. Either choice is then passed to the caller's callback and the popup
 * closes. The popup field and isEnabled always change together in show and close, and dispose sets
 * a flag that stops checks queued earlier.
 */
package com.github.cyvotia.context

import com.github.cyvotia.agent.input.CopilotAgentInputContextService
import com.github.cyvotia.chat.input.PopupController
import com.github.cyvotia.context.group.Action
import com.github.cyvotia.context.references.components.isMcpTool
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.text.Document
import javax.swing.text.JTextComponent

class ContextPopupController(
    private val project: Project,
    private val parentComponent: JComponent,
    private val onFileSelected: (VirtualFile) -> Unit,
    private val onActionSelected: (Action) -> Unit,
    private val getCurrentContextFiles: () -> Set<String>
) : PopupController<Any> {

    /**
     * True exactly while show has created a popup and close has not yet run; isPopupEnabled
     * reports it to the chat input.
     */
    private var isEnabled = false

    override val isPopupEnabled: Boolean
        get() = isEnabled

    private var popup: FilesOnlyContextPopup? = null
    private var isDisposed = false

    fun updateState() {
        // Running later on the event thread means the caret and text are read after the edit that
        // triggered the call. Disposal is checked again inside because the controller or project
        // may be gone by the time the task runs.
        SwingUtilities.invokeLater {
            if (isDisposed || project.isDisposed) return@invokeLater

            val shouldShow = hasHashBeforeCursor()

            // Only changes act. For example, with "see #" and the caret at the end, the popup
            // opens once; further calls keep it as is, and typing "a" closes it because the text
            // no longer ends in '#'.
            when {
                shouldShow && !isEnabled -> show()
                !shouldShow && isEnabled -> close()
            }
        }
    }

    /**
     * Checks if there's a # character immediately before the cursor position
     */
    private fun hasHashBeforeCursor(): Boolean {
        // A parent that is not a text component never shows the popup.
        val editor = parentComponent as? JTextComponent ?: return false
        val cursorPos = editor.caretPosition
        val text = editor.text
        // A caret at 0 or past the end gives an empty prefix, so no '#' is found.
        val textBeforeCursor =
            if (cursorPos > 0 && cursorPos <= text.length) text.substring(0, cursorPos) else ""
        return textBeforeCursor.endsWith("#")
    }

    /**
     * Finds the start position of consecutive # sequence before cursor
     */
    private fun findHashStartPosition(text: String, cursorPos: Int): Int {
        // Clamping keeps the backward scan inside the string even if the caret lies past the text.
        val safeCursorPos = cursorPos.coerceIn(0, text.length)
        var hashStartPos = safeCursorPos
        // Walks back over every adjacent '#'. For "a##" with the caret at 3, it stops at 1, so
        // both hashes get replaced.
        while (hashStartPos > 0 && text[hashStartPos - 1] == '#') {
            hashStartPos--
        }
        return hashStartPos
    }

    /**
     * Safely replaces text in component with fallback to full text replacement
     */
    private fun replaceTextInComponent(
        component: JTextComponent,
        startPos: Int,
        endPos: Int,
        newText: String,
        updateCaret: Boolean = true
    ) {
        val document: Document = component.document
        val currentText = component.text

        try {
            document.remove(startPos, endPos - startPos)
            document.insertString(startPos, newText, null)
            if (updateCaret) {
                component.caretPosition = startPos + newText.length
            }
        } catch (e: Exception) {
            val prefix = currentText.substring(0, startPos)
            val suffix = if (endPos < currentText.length) currentText.substring(endPos) else ""
            component.text = prefix + newText + suffix
            if (updateCaret) {
                component.caretPosition = (prefix + newText).length
            }
        }
    }

    /**
     * Shows the popup
     */
    private fun show() {
        // Keeps a second popup from stacking on top of an open one.
        if (popup != null) return

        // Each callback edits the text before telling the caller, so the caller sees the '#' run
        // already replaced. The callback then closes the popup.
        project.service<CopilotAgentInputContextService>().setContextItemUris(getCurrentContextFiles())
        popup = FilesOnlyContextPopup(
            project = project,
            onItemSelected = { item ->
                item.virtualFile?.let { file ->
                    replaceHashWithFileReference(file)
                    onFileSelected(file)
                }
                close()
            },
            onActionSelected = { action ->
                removeHashCharacter()
                onActionSelected(action)
                close()
            },
        )

        popup?.show(parentComponent)
        isEnabled = true
    }

    override fun close() {
        popup?.close()
        popup = null
        isEnabled = false
    }

    override fun highlightPrevious() {
        popup?.highlightPrevious()
    }

    override fun highlightNext() {
        popup?.highlightNext()
    }

    /**
     * The argument is ignored and the popup's highlighted entry is picked instead. Its callback
     * already closes the popup, and the close here then finds the popup null and only resets
     * state.
     */
    override fun select(item: Any?) {
        popup?.select()
        close()
    }

    /**
     * Replaces the # sequence before the cursor with a file or tool reference
     */
    private fun replaceHashWithFileReference(file: VirtualFile) {
        val editor = parentComponent as? JTextComponent ?: return
        val currentText = editor.text

        // If the caret has moved off the '#', the text is left alone, but the caller's callback
        // still runs.
        if (!hasHashBeforeCursor()) return

        val cursorPos = editor.caretPosition
        val hashStartPos = findHashStartPosition(currentText, cursorPos)
        val isTool = file.isMcpTool()
        // An MCP tool named "search.tool-type" becomes "#tool:search ", and a file "Main.kt"
        // becomes "#file:Main.kt ". The trailing space moves the caret past the reference.
        val cleanName = if (isTool) {
            file.name.removeSuffix(".tool-type")
        } else {
            file.name
        }
        val prefix = if (isTool) "#tool:" else "#file:"
        val newText = "$prefix$cleanName "

        replaceTextInComponent(editor, hashStartPos, cursorPos, newText)
    }

    /**
     * Removes the # sequence before the cursor
     */
    private fun removeHashCharacter() {
        val editor = parentComponent as? JTextComponent ?: return
        val currentText = editor.text

        if (!hasHashBeforeCursor()) return

        val cursorPos = editor.caretPosition
        val hashStartPos = findHashStartPosition(currentText, cursorPos)

        replaceTextInComponent(editor, hashStartPos, cursorPos, "", updateCaret = true)
    }

    /**
     * Disposes all resources
     */
    fun dispose() {
        // The flag is set before closing so that an updateState task already queued returns early
        // instead of reopening the popup.
        isDisposed = true
        close()
    }

}
