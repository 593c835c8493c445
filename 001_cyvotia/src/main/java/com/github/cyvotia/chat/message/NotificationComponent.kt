/*
 * Builds a Swing panel that shows one chat notification: a status icon on the left and a
 * read-only, word-wrapping HTML pane on the right, both chosen by the NotificationType. The init
 * block assembles everything once from the constructor arguments. generateFormattedContent escapes
 * the message and wraps it in a coloured font tag, and icon maps the type to a platform icon. The
 * two constraint builders place the icon in column 0 and the text in column 1 of the
 * GridBagLayout, and nothing is rebuilt after construction.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.message.NotificationType.ERROR
import com.github.cyvotia.chat.message.NotificationType.INFO
import com.github.cyvotia.platform.utils.escapeHtml
import com.github.cyvotia.platform.utils.toHexString
import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.util.ui.ExtendableHTMLViewFactory
import com.intellij.util.ui.HTMLEditorKitBuilder
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel

class NotificationComponent(private val message: String, private val type: NotificationType = INFO) :
    JPanel(GridBagLayout()) {

    /**
     * Constructs the notification component
     * and assembles the content in the right position.
     */
    init {
        val icon = JLabel(this.icon())
        val messagePane = JEditorPane()
        messagePane.contentType = "text/html"

        /* Enables word wrapping of the HTML content. */
        messagePane.editorKit = HTMLEditorKitBuilder()
            .withViewFactoryExtensions(ExtendableHTMLViewFactory.Extensions.WORD_WRAP)
            .build()
        // Installing a new editor kit gives the pane a fresh document, so the text is assigned
        // only after the kit is set.
        messagePane.text = generateFormattedContent()
        messagePane.isFocusable = true
        messagePane.isEditable = false
        messagePane.isOpaque = false
        // The 7-pixel left inset keeps the text from touching the icon.
        messagePane.border = BorderFactory.createEmptyBorder(0, 7, 0, 0)

        /* Makes the HTML content use the component's font settings. */
        messagePane.putClientProperty("JEditorPane.honorDisplayProperties", true)
        add(icon, this.leftConstraint())
        add(messagePane, this.rightConstraint())
        border = Style.Borders.notificationBelowEmptyMessageBorder
    }

    private fun generateFormattedContent(): String {
        // Escaping first makes any markup characters in the message show as literal text instead
        // of being parsed as HTML.
        val escapedMessage = escapeHtml(message)
        // The when is exhaustive over both types, so adding a NotificationType value needs a new
        // branch here and in icon().
        val singleFormattedContent = when (type) {
            INFO -> "<font color='#${toHexString(Style.Colors.SECONDARY_TEXT)}'>${escapedMessage}</font>"
            ERROR -> "<font color='#DB5C5C'>${escapedMessage}</font>"
        }
        return "<html>$singleFormattedContent</html>"
    }

    private fun icon(): Icon = when (type) {
        INFO -> AllIcons.General.Information
        ERROR -> AllIcons.General.Error
    }

    /**
     * This sets the constraints for the
     * leftmost sub-component of this component,
     * which is the icon.
     * This configures the layout to avoid this component
     * to resize in any direction.
     */
    private fun leftConstraint(): GridBagConstraints {
        val c = GridBagConstraints()
        // Zero weight means the icon column gets none of the extra width when the panel grows.
        c.weightx = 0.0
        c.gridwidth = 1
        c.gridx = 0
        return c
    }

    /**
     * This sets the constraints for the
     * rightmost sub-component of this component,
     * which is always the notification's HTML element.
     * This configures the layout to allow for
     * maximum horizontal resize and minimum vertical resize.
     */
    private fun rightConstraint(): GridBagConstraints {
        val c = GridBagConstraints()
        c.fill = GridBagConstraints.HORIZONTAL
        c.weightx = 1.0
        // REMAINDER makes the pane the last cell of its row, so it takes every column after the
        // icon.
        c.gridwidth = GridBagConstraints.REMAINDER
        c.gridx = 1
        return c
    }
}
