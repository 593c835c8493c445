package com.github.cyvotia.agent.input

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor

import javax.swing.text.AttributeSet
import javax.swing.text.BadLocationException
import javax.swing.text.DefaultStyledDocument
import javax.swing.text.JTextComponent

/**
 * StyledDocument that, when a paste is flagged on the text component,
 * inserts the text read directly from the system clipboard.
 **/
class CopilotStyledDocument(private val textComponent: JTextComponent) : DefaultStyledDocument() {

    private val log: Logger = GitHubLogger(CopilotStyledDocument::class.java)

    @Throws(BadLocationException::class)
    override fun insertString(offs: Int, str: String?, a: AttributeSet?) {
        var textToInsert = str

        // Only a Boolean true counts as a paste; a missing or other value inserts str unchanged.
        if (textComponent.getClientProperty("copilot.textcomp.isPaste") == true) {
            try {
                // Clear the flag to avoid duplicate paste handling
                textComponent.putClientProperty("copilot.textcomp.isPaste", false)

                // Re-read the pasted text from the clipboard
                val clipText = Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
                // A null or non-text clipboard keeps the original str.
                if (clipText != null) {
                    // Debug: count newlines
                    val newlineCount = clipText.count { it == '\n' }
                    log.debug("Paste detected, re-reading from clipboard: length=${clipText.length}, newlines=$newlineCount")
                    textToInsert = clipText
                }
            } catch (e: Exception) {
                log.debug("Failed to get clipboard data: ${e.message}")
            }
        }

        super.insertString(offs, textToInsert, a)
    }
}
