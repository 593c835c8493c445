// Stand-in for the IntelliJ Platform's PluginAware: a plain host implementation, not the real platform.
package com.intellij.openapi.extensions

/** Extension beans implementing this get their plugin descriptor set when created. */
interface PluginAware {
    fun setPluginDescriptor(pluginDescriptor: PluginDescriptor)
}
