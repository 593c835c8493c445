// Stand-in for the IntelliJ Platform's JdkProxyProvider: a plain host implementation, not the real platform.
package com.intellij.util.net

import java.net.ProxySelector

/** The proxy selector the IDE installs in the JVM. */
class JdkProxyProvider {
    fun getProxySelector(): ProxySelector = ProxySelector.getDefault()

    companion object {
        private val instance = JdkProxyProvider()

        @JvmStatic
        fun getInstance(): JdkProxyProvider = instance
    }
}
