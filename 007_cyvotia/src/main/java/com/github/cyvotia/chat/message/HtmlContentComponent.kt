/*
 * A read-only, transparent HTML pane used for rendered Markdown sections; activated links open in
 * the browser.
 */
package com.github.cyvotia.chat.message

import com.intellij.ide.BrowserUtil
import javax.swing.JEditorPane
import javax.swing.UIManager
import javax.swing.event.HyperlinkEvent

class HtmlContentComponent(html: String = "") : JEditorPane() {
    init {
        isOpaque = false
        isEditable = false
        contentType = "text/html"
        editorKit = JEditorPane.createEditorKitForContentType("text/html")
        // Makes the pane render with the component font set on the next line rather than the HTML
        // kit's own default font.
        putClientProperty("JEditorPane.honorDisplayProperties", true)
        font = UIManager.getFont("Label.font")
        text = html
        addHyperlinkListener{ e ->
            if(e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                BrowserUtil.browse(e.url)
            }
        }
    }
}
