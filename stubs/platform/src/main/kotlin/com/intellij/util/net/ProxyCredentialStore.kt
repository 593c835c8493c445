// Stand-in for the IntelliJ Platform's ProxyCredentialStore: a plain host implementation, not the real platform.
package com.intellij.util.net

import com.intellij.credentialStore.Credentials
import java.util.concurrent.ConcurrentHashMap

/** Login and password of the proxies, by host and port, kept for the session. */
class ProxyCredentialStore {
    private val credentials = ConcurrentHashMap<String, Credentials>()

    fun getCredentials(host: String, port: Int): Credentials? = credentials["$host:$port"]

    fun setCredentials(host: String, port: Int, value: Credentials?, remember: Boolean) {
        if (value == null) credentials.remove("$host:$port") else credentials["$host:$port"] = value
    }

    companion object {
        private val instance = ProxyCredentialStore()

        @JvmStatic
        fun getInstance(): ProxyCredentialStore = instance
    }
}
