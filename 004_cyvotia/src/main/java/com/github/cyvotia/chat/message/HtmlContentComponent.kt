/*
 * Shows chat HTML in a read-only, transparent pane that uses the label font and opens a clicked
 * link in the browser only after the user confirms a warning dialog.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.ui.MessageDialogBuilder

import java.awt.Rectangle

import javax.swing.JEditorPane
import javax.swing.UIManager
import javax.swing.event.HyperlinkEvent
import javax.swing.text.DefaultCaret

class HtmlContentComponent(
    html: String = "",
    private val log: Logger = GitHubLogger(HtmlContentComponent::class.java)
) : JEditorPane() {
    init {
        isOpaque = false
        isEditable = false
        contentType = "text/html"
        // Installs a fresh HTML kit so the text assigned below is parsed as HTML; the text must be
        // set after this line.
        editorKit = JEditorPane.createEditorKitForContentType("text/html")
        // Makes the HTML render in the pane's own font, assigned next, instead of the kit's
        // stylesheet font.
        putClientProperty("JEditorPane.honorDisplayProperties", true)
        font = UIManager.getFont("Label.font")
        this.text = html
        border = Style.Borders.defaultHorizontalBorder
        caret = object : DefaultCaret() {
            // Keeps the pane from scrolling to the caret position
            override fun adjustVisibility(nloc: Rectangle?) {}
        }

        // Only ACTIVATED events (clicks) act; hover enter and exit events are ignored.
        addHyperlinkListener { e ->
            if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    val dialog =
                        MessageDialogBuilder.yesNo(
                            CopilotBundle.get("copilot.chat.open.url.warning.title"),
                            CopilotBundle.get("copilot.chat.open.url.warning.message", e.url)
                        ).yesText("Continue").noText("Cancel").asWarning()
                    // ask is true only for Continue, so Cancel or closing the dialog opens
                    // nothing.
                    if (dialog.ask(this)) BrowserUtil.browse(e.url)
                } catch (ex: Exception) {
                    // Failures from the dialog or the browser are logged and kept from escaping
                    // the Swing listener.
                    log.warn("Failed to open browser", ex)
                }
            }
        }
    }
}
