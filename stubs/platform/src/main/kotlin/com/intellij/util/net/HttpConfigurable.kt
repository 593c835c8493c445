// Stand-in for the IntelliJ Platform's HttpConfigurable: a plain host implementation, not the real platform.
package com.intellij.util.net

/** The IDE's HTTP proxy settings, read from the JVM's `http.proxyHost` / `http.proxyPort` / `http.proxyUser` / `http.proxyPassword`. */
class HttpConfigurable {
    @JvmField var PROXY_HOST: String? = System.getProperty("http.proxyHost")
    @JvmField var PROXY_PORT: Int = System.getProperty("http.proxyPort")?.toIntOrNull() ?: 80

    fun isHttpProxyEnabledForUrl(url: String?): Boolean = !PROXY_HOST.isNullOrBlank()

    fun getProxyLogin(): String? = System.getProperty("http.proxyUser")

    fun getPlainProxyPassword(): String? = System.getProperty("http.proxyPassword")

    companion object {
        @JvmStatic
        fun getInstance(): HttpConfigurable = HttpConfigurable()
    }
}
