// Stand-in for the IntelliJ Platform's BrowserLink: a plain host implementation, not the real platform.
package com.intellij.ui.components

import java.awt.Desktop
import java.net.URI

/** A link that opens [url] in the system browser. */
open class BrowserLink(text: String?, val url: String) : ActionLink(text, { openInBrowser(url) }) {
    companion object {
        internal fun openInBrowser(url: String) {
            try { if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(URI(url)) } catch (_: Exception) {}
        }
    }
}
