// Stand-in for the IntelliJ Platform's BrowserUtil: a plain host implementation, not the real platform.
package com.intellij.ide

import com.intellij.openapi.diagnostic.Logger
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Opens URLs with the desktop browser. Every URL is also recorded in [opened] (tests read it); with the system property
 * `idea.host.browser=none` (and in unit-test mode) nothing is launched.
 */
object BrowserUtil {
    private val LOG = Logger.getInstance(BrowserUtil::class.java)

    @JvmStatic
    val opened: MutableList<String> = CopyOnWriteArrayList()

    @JvmStatic
    fun browse(url: String) = browse(url, null)

    @JvmStatic
    fun browse(url: String, project: com.intellij.openapi.project.Project?) {
        opened.add(url)
        LOG.info("Open in browser: $url")
        val app = com.intellij.openapi.application.ApplicationManager.getApplicationOrNull()
        if (System.getProperty("idea.host.browser") == "none" || app?.isUnitTestMode == true) return
        try {
            if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                java.awt.Desktop.getDesktop().browse(URI(url))
            } else {
                ProcessBuilder(if (System.getProperty("os.name").lowercase().contains("mac")) "open" else "xdg-open", url).start()
            }
        } catch (e: Exception) {
            LOG.warn("Cannot open $url: $e")
        }
    }

    @JvmStatic
    fun browse(uri: URI) = browse(uri.toString())

    @JvmStatic
    fun browse(url: java.net.URL) = browse(url.toString())

    @JvmStatic
    fun browse(file: java.io.File) = browse(file.toURI().toString())

    @JvmStatic
    fun open(url: String) = browse(url)

    @JvmStatic
    fun isAbsoluteURL(url: String): Boolean = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(url)
}
