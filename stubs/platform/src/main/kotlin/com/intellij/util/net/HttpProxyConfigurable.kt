// Stand-in for the IntelliJ Platform's HttpProxyConfigurable: a plain host implementation, not the real platform.
package com.intellij.util.net

import com.intellij.openapi.options.Configurable
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

/** The IDE's HTTP proxy page: host and port, kept in the JVM's `http(s).proxyHost` / `http(s).proxyPort` properties. */
class HttpProxyConfigurable : Configurable {
    private val hostField = JTextField()
    private val portField = JTextField()
    private var panel: JPanel? = null

    override fun getDisplayName(): String = "HTTP Proxy"

    override fun createComponent(): JComponent = panel ?: JPanel(GridLayout(2, 2)).also {
        it.add(JLabel("Host name:"))
        it.add(hostField)
        it.add(JLabel("Port number:"))
        it.add(portField)
        panel = it
        reset()
    }

    override fun isModified(): Boolean =
        hostField.text.trim() != (System.getProperty("http.proxyHost") ?: "") ||
            portField.text.trim() != (System.getProperty("http.proxyPort") ?: "")

    /**
     * This stub writes the host and port straight into JVM system properties for both schemes; the
     * platform's page keeps them in its proxy settings and also offers PAC, SOCKS and credentials.
     */
    override fun apply() {
        val host = hostField.text.trim()
        val port = portField.text.trim()
        for (scheme in listOf("http", "https")) {
            if (host.isEmpty()) System.clearProperty("$scheme.proxyHost") else System.setProperty("$scheme.proxyHost", host)
            if (port.isEmpty()) System.clearProperty("$scheme.proxyPort") else System.setProperty("$scheme.proxyPort", port)
        }
    }

    override fun reset() {
        hostField.text = System.getProperty("http.proxyHost") ?: ""
        portField.text = System.getProperty("http.proxyPort") ?: ""
    }
}
