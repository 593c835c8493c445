package com.github.cyvotia.mcp.service

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.components.Service

/**
 * Keeps the values of the `${input:x}` tokens of mcp.json in the IDE's password safe, one entry per token.
 */
@Service
class McpCredentialService {
    private fun attributes(tokenKey: String) = CredentialAttributes(generateServiceName("MCP", tokenKey))

    fun getCredential(tokenKey: String): String? = PasswordSafe.instance.getPassword(attributes(tokenKey))

    fun storeCredential(tokenKey: String, value: String) {
        PasswordSafe.instance.set(attributes(tokenKey), Credentials(null, value))
    }

    fun removeCredential(tokenKey: String) {
        PasswordSafe.instance.set(attributes(tokenKey), null)
    }

    /** Drops the stored values of tokens that the configuration no longer names. */
    fun updateCredentials(currentTokens: List<String>, previousTokens: List<String>) {
        previousTokens.filterNot { it in currentTokens }.forEach { removeCredential(it) }
    }
}
