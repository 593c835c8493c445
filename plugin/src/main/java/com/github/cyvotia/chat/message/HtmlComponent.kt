/*
 * Shows chat text as a read-only, transparent HTML pane that word-wraps, uses the label font,
 * never scrolls itself into view and follows the text direction of the configured chat language.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotChatLocale
import com.github.cyvotia.style.Style
import com.intellij.util.ui.ExtendableHTMLViewFactory
import com.intellij.util.ui.HTMLEditorKitBuilder
import java.awt.ComponentOrientation
import java.awt.Rectangle
import java.util.Locale
import javax.swing.JEditorPane
import javax.swing.UIManager
import javax.swing.text.DefaultCaret

class HtmlComponent(
    html: String = "",
    private val log: Logger = GitHubLogger(HtmlContentComponent::class.java),
    private val locale: Locale = CopilotChatLocale.getLocaleByLanguageName(
        CopilotApplicationSettings.settings().chatNaturalLanguage,
    ),
) : JEditorPane() {
    init {
        isOpaque = false
        isEditable = false
        contentType = "text/html"

        // Word-wrap views let long lines wrap inside the chat width instead of widening the pane.
        editorKit = HTMLEditorKitBuilder()
            .withViewFactoryExtensions(ExtendableHTMLViewFactory.Extensions.WORD_WRAP)
            .build()

        font = UIManager.getFont("Label.font")

        // Set after the kit and font so the text is parsed as HTML with the wrapping views.
        text = html
        border = Style.Borders.DefaultHorizontalBorder

        // Disable autoscroll
        caret = object : DefaultCaret() {
            override fun adjustVisibility(newLoc: Rectangle?) {
                // Do nothing
            }
        }

        // Right-to-left locales lay text out from the right.
        componentOrientation = ComponentOrientation.getOrientation(locale)
    }
}
