/*
 * Renders a read-only HTML fragment in a transparent pane that wraps long words, uses the label
 * font and lays out left-to-right or right-to-left according to the locale. By default the locale
 * comes from the chat natural-language setting. All setup happens once in the constructor. When a
 * link is clicked, a yes/no warning dialog appears first, and the system browser opens only if the
 * user confirms.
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
import java.awt.Rectangle
import java.util.Locale

import javax.swing.JEditorPane
import javax.swing.UIManager
import javax.swing.event.HyperlinkEvent
import javax.swing.border.Border
import javax.swing.text.DefaultCaret

/**
 * Extends JEditorPane to render HTML with custom word break and hyperlink behavior.
 */
class HtmlContentComponent(
    html: String = "",
    private val log: Logger = GitHubLogger(HtmlContentComponent::class.java),
    private val locale: Locale = CopilotChatLocale.getLocaleByLanguageName(
        CopilotApplicationSettings.settings().chatNaturalLanguage
    ),
) : JEditorPane() {
    /** Gives the HTML shown; [refresh] shows what it gives now. */
    var htmlSupplier: () -> String = { html }

    constructor(
        htmlSupplier: () -> String,
        locale: Locale = CopilotChatLocale.getLocaleByLanguageName(CopilotApplicationSettings.settings().chatNaturalLanguage),
        border: Border? = null,
    ) : this(htmlSupplier(), locale = locale) {
        this.htmlSupplier = htmlSupplier
        border?.let { this.border = it }
    }

    fun refresh() {
        text = htmlSupplier()
    }

    init {
        isOpaque = false
        isEditable = false
        contentType = "text/html"

        val builder = HTMLEditorKitBuilder()
        // Swing's setEditorKit installs a fresh document, so this must come before the text is
        // assigned, or the HTML would be thrown away.
        editorKit = builder.withViewFactoryExtensions(
            ExtendableHTMLViewFactory.Extensions.WORD_WRAP
        ).build()
        font = UIManager.getFont("Label.font")
        // The HTML is parsed by the word-wrap kit installed above; an empty string leaves the pane
        // blank.
        text = html
        border = Style.Borders.DefaultHorizontalBorder
        caret = object : DefaultCaret() {
            override fun adjustVisibility(nloc: Rectangle?) {}
        }

        // A right-to-left locale mirrors the pane's layout.
        componentOrientation = ComponentOrientation.getOrientation(locale)

        // Ask for confirmation before opening a clicked link in the browser
        addHyperlinkListener { event ->
            if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                // Any exception from the dialog or the browser call is logged as a warning instead
                // of escaping the listener.
                try {
                    val title = CopilotBundle.get("copilot.chat.open.url.warning.title")
                    val message = CopilotBundle.get("copilot.chat.open.url.warning.message", event.url)
                    // The dialog is parented to this pane, and ask returns true only when the user
                    // picks Continue.
                    val proceed = MessageDialogBuilder.yesNo(title, message)
                        .yesText("Continue")
                        .noText("Cancel")
                        .asWarning()
                        .ask(this)
                    if (proceed) {
                        BrowserUtil.browse(event.url)
                    }
                } catch (e: Exception) {
                    log.warn("Failed to open browser", e)
                }
            }
        }
    }
}
