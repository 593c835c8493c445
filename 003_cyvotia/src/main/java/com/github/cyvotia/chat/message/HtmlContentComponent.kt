/*
 * Read-only HTML pane whose text comes from a supplier function, so callers can replace
 * htmlSupplier and call refresh to render new content. Clicking a link first shows a warning
 * dialog, and the link opens in the system browser only if the user confirms. Wrapping, font,
 * border, caret and orientation are set up in init, with orientation taken from the chat language
 * setting.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotChatLocale
import com.github.cyvotia.style.Style
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.util.ui.ExtendableHTMLViewFactory
import com.intellij.util.ui.HTMLEditorKitBuilder

import java.awt.ComponentOrientation
import java.util.Locale

import javax.swing.JEditorPane
import javax.swing.UIManager
import javax.swing.event.HyperlinkEvent

class HtmlContentComponent @JvmOverloads constructor(
    var htmlSupplier: () -> String = { "" },
    private val log: Logger = GitHubLogger(HtmlContentComponent::class.java),
    private val locale: Locale = CopilotChatLocale.getLocaleByLanguageName(
        CopilotApplicationSettings.settings().chatNaturalLanguage
    )
) : JEditorPane() {
    init {
        setOpaque(false)
        setEditable(false)
        setContentType("text/html")

        setEditorKit(HTMLEditorKitBuilder().withViewFactoryExtensions(ExtendableHTMLViewFactory.Extensions.WORD_WRAP).build())
        setFont(UIManager.getFont("Label.font"))
        setText(htmlSupplier())

        setBorder(Style.Borders.defaultHorizontalBorder)

        setCaret(HtmlContentComponentCaret())
        setComponentOrientation(ComponentOrientation.getOrientation(locale))

        addHyperlinkListener { e ->
            if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    val dialog = MessageDialogBuilder.yesNo(
                        CopilotBundle.get("copilot.chat.open.url.warning.title"),
                        CopilotBundle.get("copilot.chat.open.url.warning.message", e.url)
                    )
                        .yesText("Continue")
                        .noText("Cancel")
                        .asWarning()
                    // ask blocks until the user answers and returns true only for the Continue
                    // choice, so Cancel leaves the link unopened.
                    if (dialog.ask(this)) {
                        BrowserUtil.browse(e.url)
                    }
                } catch (ex: Exception) {
                    // Failures while building the dialog or launching the browser are logged as
                    // warnings, not thrown back into the Swing listener.
                    log.warn("Failed to open browser", ex)
                }
            }
        }
    }

    fun refresh() {
        setText(htmlSupplier())
    }
}
