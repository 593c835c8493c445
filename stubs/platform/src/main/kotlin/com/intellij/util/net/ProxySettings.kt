// Stand-in for the IntelliJ Platform's ProxySettings: a plain host implementation, not the real platform.
package com.intellij.util.net

/** The IDE's proxy setting, read from the JVM's `http.proxyHost` / `http.proxyPort` / `http.nonProxyHosts` (see HttpProxyConfigurable). */
class ProxySettings {
    fun getProxyConfiguration(): ProxyConfiguration {
        val host = System.getProperty("http.proxyHost")?.takeIf { it.isNotBlank() } ?: return ProxyConfiguration.DirectProxy
        val port = System.getProperty("http.proxyPort")?.toIntOrNull() ?: 80
        val exceptions = System.getProperty("http.nonProxyHosts")?.replace('|', ',') ?: ""
        return ProxyConfiguration.StaticProxyConfiguration(ProxyConfiguration.ProxyProtocol.HTTP, host, port, exceptions)
    }

    companion object {
        private val instance = ProxySettings()

        @JvmStatic
        fun getInstance(): ProxySettings = instance
    }
}
