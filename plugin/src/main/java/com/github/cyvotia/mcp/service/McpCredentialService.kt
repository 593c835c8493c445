package com.github.cyvotia.mcp.service

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.components.Service
import com.intellij.openapi.ui.Messages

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

    /** The tokens the user was asked for in this run. */
    private val asked = mutableSetOf<String>()

    /**
     * Drops the stored values of tokens that the configuration no longer names, and asks the user once for each named
     * token that the password safe does not hold. Returns whether a value was stored.
     */
    fun updateCredentials(currentTokens: List<String>, previousTokens: List<String>): Boolean {
        previousTokens.filterNot { it in currentTokens }.forEach { removeCredential(it) }
        return currentTokens.filter { getCredential(it) == null && asked.add(it) }.count { tokenKey ->
            val value = Messages.showPasswordDialog(null, "Value of the MCP configuration input '$tokenKey':", "MCP Server Input", null)
            value?.let { storeCredential(tokenKey, it) } != null
        } > 0
    }
}
