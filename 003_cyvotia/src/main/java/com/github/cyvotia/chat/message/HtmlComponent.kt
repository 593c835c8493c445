/*
 * Read-only, transparent HTML pane that renders one fixed string, set once at construction. It
 * word-wraps, uses the standard label font, adds a horizontal border and a custom caret, and takes
 * its text direction from the chat language setting.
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
import java.util.Locale

import javax.swing.JEditorPane
import javax.swing.UIManager

class HtmlComponent @JvmOverloads constructor(
    html: String = "",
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
        setText(html)

        setBorder(Style.Borders.defaultHorizontalBorder)

        setCaret(HtmlComponentCaret())
        setComponentOrientation(ComponentOrientation.getOrientation(locale))
    }
}
