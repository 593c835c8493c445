// Stand-in for the IntelliJ Platform's CertificateManager: a plain host implementation, not the real platform.
package com.intellij.util.net.ssl

/** Holds whether untrusted certificates are accepted without asking (never, by default). */
class CertificateManager {
    class Config {
        @JvmField var ACCEPT_AUTOMATICALLY: Boolean = false
    }

    private val config = Config()

    fun getState(): Config = config

    companion object {
        private val instance = CertificateManager()

        @JvmStatic
        fun getInstance(): CertificateManager = instance
    }
}
