// Stand-in for the IntelliJ Platform's plugin descriptor: a plain host implementation, not the real platform.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import com.intellij.serviceContainer.ServiceDescriptor
import org.w3c.dom.Element
import java.nio.file.Path

/** What the host read from one plugin.xml (with its optional config files and includes). */
class IdeaPluginDescriptorImpl(
    override val pluginId: PluginId,
    override val pluginClassLoader: ClassLoader,
) : IdeaPluginDescriptor {
    override var name: String? = null
    override var version: String? = null
    override var vendor: String? = null
    override var description: String? = null
    override var resourceBundleBaseName: String? = null
    override var pluginPath: Path? = null
    override var isEnabled: Boolean = true

    class ListenerDescriptor(val className: String, val topicClassName: String, val activeInTestMode: Boolean, val activeInHeadlessMode: Boolean)

    /** An `<extensions>` tag handled by the host (toolWindow, configurables, notificationGroup, ...). */
    class Ext(val tag: String, val attributes: Map<String, String>, val element: Element)

    val appServices = ArrayList<ServiceDescriptor>()
    val projectServices = ArrayList<ServiceDescriptor>()
    val appListeners = ArrayList<ListenerDescriptor>()
    val projectListeners = ArrayList<ListenerDescriptor>()
    /** postStartupActivity / backgroundPostStartupActivity implementation classes. */
    val startupActivities = ArrayList<String>()
    val toolWindows = ArrayList<Ext>()
    val appConfigurables = ArrayList<Ext>()
    val projectConfigurables = ArrayList<Ext>()
    val notificationGroups = ArrayList<Ext>()
    val statusBarWidgetFactories = ArrayList<Ext>()
    /** `<actions>` blocks, with the resource bundle in force for each. */
    val actionElements = ArrayList<kotlin.Pair<Element, String?>>()
    val dependencies = ArrayList<String>()

    override fun toString(): String = "Plugin($pluginId)"
}
