// Stand-in for the IntelliJ Platform's PluginDescriptor: a plain host implementation, not the real platform.
package com.intellij.openapi.extensions

import java.nio.file.Path

interface PluginDescriptor {
    val pluginId: PluginId
    val pluginClassLoader: ClassLoader?
    val name: String?
    val version: String?
    val vendor: String?
    val description: String?
    val resourceBundleBaseName: String?
    val pluginPath: Path?
    var isEnabled: Boolean
    fun getPath(): java.io.File? = pluginPath?.toFile()
}
