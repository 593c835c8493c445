// Stand-in for the IntelliJ Platform's ExtensionPointListener: a plain host implementation, not the real platform.
package com.intellij.openapi.extensions

interface ExtensionPointListener<T> {
    fun extensionAdded(extension: T, pluginDescriptor: PluginDescriptor) {}
    fun extensionRemoved(extension: T, pluginDescriptor: PluginDescriptor) {}
}
