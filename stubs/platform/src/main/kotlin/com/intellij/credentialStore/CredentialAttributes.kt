// Stand-in for the IntelliJ Platform's credential store types: a plain host implementation, not the real platform.
package com.intellij.credentialStore

/** The key of a stored secret: a service name and an optional user name. */
data class CredentialAttributes(val serviceName: String, val userName: String? = null)

/** A user name and password pair. */
data class Credentials(val userName: String?, val password: String?) {
    fun getPasswordAsString(): String? = password
}

/** "<subsystem> — <key>", the service name the platform builds for a plugin's secret. */
fun generateServiceName(subsystem: String, key: String): String = "$subsystem — $key"
