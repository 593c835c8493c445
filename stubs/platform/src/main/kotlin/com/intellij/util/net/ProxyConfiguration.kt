// Stand-in for the IntelliJ Platform's ProxyConfiguration: a plain host implementation, not the real platform.
package com.intellij.util.net

import java.util.function.Predicate

/** How the IDE reaches the network: directly, through a fixed proxy, by a PAC file, or by auto-detection. */
sealed interface ProxyConfiguration {
    enum class ProxyProtocol { HTTP, SOCKS }

    object DirectProxy : ProxyConfiguration

    object AutoDetectProxy : ProxyConfiguration

    class ProxyAutoConfiguration(val pacUrl: java.net.URL) : ProxyConfiguration

    class StaticProxyConfiguration(val protocol: ProxyProtocol, val host: String, val port: Int, val exceptions: String) : ProxyConfiguration

    companion object {
        /** Matches the host names listed (comma separated, `*` as a wildcard) in [exceptions]. */
        @JvmStatic
        fun buildProxyExceptionsMatcher(exceptions: String): Predicate<String> {
            val patterns = exceptions.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }
                .map { Regex(it.split('*').joinToString(".*") { part -> Regex.escape(part) }, RegexOption.IGNORE_CASE) }
            return Predicate { host -> patterns.any { it.matches(host) } }
        }
    }
}
