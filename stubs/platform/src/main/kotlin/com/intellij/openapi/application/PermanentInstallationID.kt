// Stand-in for the IntelliJ Platform's PermanentInstallationID: a plain host implementation, not the real platform.
package com.intellij.openapi.application

import java.io.File
import java.util.UUID

/** A random id made once and kept in `<config>/permanent-installation-id`. */
object PermanentInstallationID {
    @Volatile private var id: String? = null

    @JvmStatic
    @Synchronized
    fun get(): String {
        id?.let { return it }
        val file = File(PathManager.getConfigPath(), "permanent-installation-id")
        val value = try {
            file.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
                ?: UUID.randomUUID().toString().also { file.parentFile.mkdirs(); file.writeText(it) }
        } catch (_: Exception) {
            UUID.randomUUID().toString()
        }
        id = value
        return value
    }
}
