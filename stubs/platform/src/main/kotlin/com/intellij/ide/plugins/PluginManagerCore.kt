// Stand-in for the IntelliJ Platform's PluginManagerCore: a plain host implementation, not the real platform.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import java.util.concurrent.CopyOnWriteArrayList

object PluginManagerCore {
    private val plugins = CopyOnWriteArrayList<IdeaPluginDescriptorImpl>()

    /** Ids of bundled plugins / platform modules the host provides (for `<depends>`). */
    @JvmStatic
    val CORE_ID: PluginId = PluginId.getId("com.intellij")

    @JvmStatic
    fun getPlugin(id: PluginId?): IdeaPluginDescriptor? = plugins.firstOrNull { it.pluginId == id }

    @JvmStatic
    fun getPlugins(): Array<IdeaPluginDescriptor> = plugins.toTypedArray()

    @JvmStatic
    val loadedPlugins: List<IdeaPluginDescriptor> get() = plugins.filter { it.isEnabled }

    @JvmStatic
    fun isPluginInstalled(id: PluginId): Boolean = getPlugin(id) != null

    @JvmStatic
    fun isDisabled(id: PluginId): Boolean = getPlugin(id)?.isEnabled == false

    /**
     * Picks a plugin whose id is a prefix of the class name, which is not how the platform finds a
     * class's plugin.
     */
    @JvmStatic
    fun getPluginByClassName(className: String): PluginId? = plugins.firstOrNull { className.startsWith(it.pluginId.idString) }?.pluginId

    fun register(descriptor: IdeaPluginDescriptorImpl) {
        plugins.removeIf { it.pluginId == descriptor.pluginId }
        plugins.add(descriptor)
    }

    fun descriptors(): List<IdeaPluginDescriptorImpl> = plugins.toList()

    fun clear() = plugins.clear()
}
