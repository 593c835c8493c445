package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.platform.utils.escapeHtml
import com.github.cyvotia.platform.utils.toHexString
import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.util.ui.ExtendableHTMLViewFactory
import com.intellij.util.ui.HTMLEditorKitBuilder
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * A simple loading indicator panel showing an information icon next to a text.
 *
 * @param initialText the initial loading message to display
 */
class LoadingIndicatorPanel(initialText: String) : JPanel(GridBagLayout()) {

    private val messagePane = JEditorPane().apply {
        contentType = "text/html"
        // Word wrap lets long messages wrap instead of widening the panel.
        editorKit = HTMLEditorKitBuilder().withViewFactoryExtensions(ExtendableHTMLViewFactory.Extensions.WORD_WRAP).build()
        text = generateFormattedContent(initialText)
        isFocusable = true
        isEditable = false
        isOpaque = false
        border = BorderFactory.createEmptyBorder(0, 7, 0, 0)
        // Makes the HTML use the pane's own font instead of the default HTML font.
        this.putClientProperty("JEditorPane.honorDisplayProperties", true)
    }

    init {
        add(JLabel(AllIcons.General.Information), leftConstraint())
        add(messagePane, rightConstraint())
        border = Style.Borders.NotificationBelowEmptyMessageBorder
    }

    /** Shows the state's text while it is loading, nothing after. */
    constructor(state: LoadingIndicatorState) : this(state.text) {
        isVisible = state.isLoading
    }

    fun setLoadingState(state: LoadingIndicatorState) {
        updateText(state.text)
        isVisible = state.isLoading
    }

    /**
     * Updates the displayed loading message.
     */
    fun updateText(text: String) {
        // Replaces the whole document; each new text is escaped again.
        messagePane.text = generateFormattedContent(text)
    }

    /**
     * Generates HTML content with the given text.
     */
    private fun generateFormattedContent(text: String): String {
        // Escape the text first, then apply it to the HTML template
        val escapedMessage = text.escapeHtml()
        // The colour goes in as a hex value after "#"; the escaped text cannot add markup of its
        // own.
        return "<html><font color='#${Style.Colors.SECONDARY_TEXT.toHexString()}'>$escapedMessage</font></html>"
    }

    /**
     * The icon column gets no extra width.
     */
    private fun leftConstraint() = GridBagConstraints().apply {
        weightx = 0.0
        gridwidth = 1
        gridx = 0
    }

    /**
     * The text column takes all extra width and closes the row.
     */
    private fun rightConstraint() = GridBagConstraints().apply {
        fill = GridBagConstraints.HORIZONTAL
        weightx = 1.0
        gridwidth = GridBagConstraints.REMAINDER
        gridx = 1
    }
}
