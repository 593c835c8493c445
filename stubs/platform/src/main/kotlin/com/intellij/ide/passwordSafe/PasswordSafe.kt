// Stand-in for the IntelliJ Platform's PasswordSafe: a plain host implementation, not the real platform.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.util.Properties

/** Secrets kept in a properties file of the host's config folder (readable only by its owner where the file system allows). */
class PasswordSafe {
    private val file = PathManager.getConfigDir().resolve("secrets.properties")
    private val props = Properties().also { p -> if (Files.exists(file)) Files.newBufferedReader(file).use { p.load(it) } }

    private fun key(attributes: CredentialAttributes) = attributes.serviceName + "\u0000" + (attributes.userName ?: "")

    @Synchronized
    fun get(attributes: CredentialAttributes): Credentials? =
        props.getProperty(key(attributes))?.let { Credentials(attributes.userName, it) }

    @Synchronized
    fun set(attributes: CredentialAttributes, credentials: Credentials?) {
        val password = credentials?.password
        if (password == null) props.remove(key(attributes)) else props.setProperty(key(attributes), password)
        Files.createDirectories(file.parent)
        Files.newBufferedWriter(file).use { props.store(it, null) }
        runCatching { file.toFile().apply { setReadable(false, false); setReadable(true, true) } }
    }

    fun getPassword(attributes: CredentialAttributes): String? = get(attributes)?.password

    fun setPassword(attributes: CredentialAttributes, password: String?) =
        set(attributes, password?.let { Credentials(attributes.userName, it) })

    companion object {
        @JvmStatic
        val instance: PasswordSafe by lazy { PasswordSafe() }
    }
}
