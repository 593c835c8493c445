// Stand-in for the IntelliJ Platform's Kotlin UI DSL HyperlinkEventAction: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.builder

import javax.swing.event.HyperlinkEvent

/** What a link inside a text/comment does; the default opens http(s) links in the browser. */
fun interface HyperlinkEventAction {
    fun hyperlinkActivated(e: HyperlinkEvent)

    companion object {
        @JvmField val HTML_HYPERLINK_INSTANCE: HyperlinkEventAction = HyperlinkEventAction { e ->
            val url = e.url ?: return@HyperlinkEventAction
            try { java.awt.Desktop.getDesktop().browse(url.toURI()) } catch (_: Exception) {}
        }
    }
}
