/*
 * Shows read-only HTML in a transparent editor pane that uses the label font, keeps its scroll
 * position when its height changes, and opens activated links in the browser.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.style.Style
import com.intellij.ide.BrowserUtil

import java.awt.Rectangle

import javax.swing.JEditorPane
import javax.swing.UIManager
import javax.swing.event.HyperlinkEvent
import javax.swing.text.DefaultCaret

/**
 * A component that displays html content.
 */
class HtmlContentComponent(html: String = "") : JEditorPane() {
    init {
        this.isOpaque = false
        this.isEditable = false
        this.contentType = "text/html"
        this.setEditorKit(createEditorKitForContentType("text/html"))
        // Lets the HTML renderer use the component's own font and colors where the markup sets
        // none, so the label font set below takes effect.
        this.putClientProperty("JEditorPane.honorDisplayProperties", true)
        this.font = UIManager.getFont("Label.font")
        this.text = html
        this.border = Style.Borders.defaultHorizontalBorder
        this.caret = object : DefaultCaret() {
            override fun adjustVisibility(position: Rectangle?) {} // Ensure we don't scroll if the height changes.
        }
        this.addHyperlinkListener { event: HyperlinkEvent ->
            if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                BrowserUtil.browse(event.url)
            }
        }
    }
}
