// Stand-in for the IntelliJ Platform's plugin.xml reader: a plain host implementation, not the real platform.
package com.intellij.ide.plugins

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.serviceContainer.ServiceDescriptor
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Reads `META-INF/plugin.xml` as the IDE does: `<id>`, `<name>`, `<version>`, `<resource-bundle>`, `<depends>` (with
 * `config-file` for optional dependencies, read when the file exists and the dependency is not listed in the system
 * property `idea.host.disabled.plugins`), `<xi:include href>`, `<content><module name>`, `<extensionPoints>`,
 * `<extensions>`, `<applicationListeners>`, `<projectListeners>` and `<actions>`.
 */
object PluginXmlLoader {
    private val LOG = Logger.getInstance(PluginXmlLoader::class.java)

    private val HOST_TAGS = setOf(
        "applicationService", "projectService", "postStartupActivity", "backgroundPostStartupActivity", "projectActivity",
        "toolWindow", "applicationConfigurable", "projectConfigurable", "notificationGroup", "statusBarWidgetFactory",
    )

    fun loadAll(classLoader: ClassLoader, resource: String = "META-INF/plugin.xml"): List<IdeaPluginDescriptorImpl> {
        val result = ArrayList<IdeaPluginDescriptorImpl>()
        // Every plugin.xml found here shares this one class loader, unlike the platform, which
        // gives each plugin its own class loader.
        for (url in classLoader.getResources(resource).toList().distinctBy { it.toString() }) {
            try {
                result.add(load(url, classLoader))
            } catch (e: Exception) {
                LOG.error("Cannot load $url", e)
            }
        }
        return result
    }

    fun load(url: java.net.URL, classLoader: ClassLoader): IdeaPluginDescriptorImpl {
        val root = parse(url)
        val id = text(root, "id") ?: text(root, "name") ?: "unknown.plugin"
        val d = IdeaPluginDescriptorImpl(PluginId.getId(id), classLoader)
        d.name = text(root, "name") ?: id
        d.version = text(root, "version")
        d.vendor = text(root, "vendor")
        d.description = text(root, "description")
        // A plugin.xml inside a jar gives a jar: URL that Paths.get cannot turn into a path, so
        // pluginPath stays null, whereas the platform always sets the plugin's folder or jar.
        d.pluginPath = try { java.nio.file.Paths.get(url.toURI()).parent?.parent } catch (_: Exception) { null }
        readBody(root, d, classLoader, url, HashSet())
        PluginManagerCore.register(d)
        LOG.info("Loaded plugin ${d.pluginId} ${d.version ?: ""} from $url")
        return d
    }

    private fun parse(url: java.net.URL): Element {
        val f = DocumentBuilderFactory.newInstance()
        f.isNamespaceAware = false
        f.isXIncludeAware = false
        return url.openStream().use { f.newDocumentBuilder().parse(it) }.documentElement
    }

    private fun children(e: Element, name: String? = null): List<Element> {
        val out = ArrayList<Element>()
        var n = e.firstChild
        while (n != null) {
            if (n is Element && (name == null || n.tagName == name)) out.add(n)
            n = n.nextSibling
        }
        return out
    }

    private fun text(e: Element, name: String): String? = children(e, name).firstOrNull()?.textContent?.trim()?.takeIf { it.isNotEmpty() }

    fun attrs(e: Element): Map<String, String> {
        val m = LinkedHashMap<String, String>()
        val a = e.attributes
        for (i in 0 until a.length) m[a.item(i).nodeName] = a.item(i).nodeValue
        return m
    }

    /**
     * Disabled plugins come only from this system property, unlike the platform, which reads the
     * disabled_plugins.txt file in the config folder.
     */
    private fun disabled(): Set<String> = (System.getProperty("idea.host.disabled.plugins") ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    private fun resolveRelative(base: java.net.URL, classLoader: ClassLoader, href: String): java.net.URL? =
        if (href.startsWith("/")) classLoader.getResource(href.removePrefix("/"))
        else classLoader.getResource("META-INF/$href") ?: try { java.net.URL(base, href) } catch (_: Exception) { null }?.takeIf {
            try { it.openStream().close(); true } catch (_: Exception) { false }
        }

    private fun readBody(root: Element, d: IdeaPluginDescriptorImpl, cl: ClassLoader, base: java.net.URL, seen: MutableSet<String>) {
        if (!seen.add(base.toString())) return
        text(root, "resource-bundle")?.let { if (d.resourceBundleBaseName == null) d.resourceBundleBaseName = it }
        for (child in children(root)) {
            when (child.tagName) {
                "xi:include", "include" -> {
                    val href = child.getAttribute("href")
                    val url = resolveRelative(base, cl, href)
                    // A missing include is only logged and skipped, whereas the platform fails on
                    // an unresolved include that has no fallback element.
                    if (url != null) readBody(parse(url), d, cl, url, seen) else LOG.warn("Included file not found: $href")
                }
                "depends" -> {
                    val dep = child.textContent.trim()
                    // Dependencies are only recorded; the platform refuses to load a plugin whose
                    // required dependency is missing, and nothing here checks that.
                    d.dependencies.add(dep)
                    val configFile = child.getAttribute("config-file")
                    if (configFile.isNotEmpty() && dep !in disabled()) {
                        val url = resolveRelative(base, cl, configFile)
                        if (url != null) readBody(parse(url), d, cl, url, seen)
                        else LOG.info("Optional config file $configFile of $dep not found")
                    }
                }
                "content" -> for (m in children(child, "module")) {
                    val name = m.getAttribute("name")
                    val url = cl.getResource("$name.xml") ?: cl.getResource(name.replace('/', '.') + ".xml")
                    if (url != null && name !in disabled()) readBody(parse(url), d, cl, url, seen)
                }
                "extensionPoints" -> for (ep in children(child, "extensionPoint")) {
                    val qn = ep.getAttribute("qualifiedName").ifEmpty { d.pluginId.idString + "." + ep.getAttribute("name") }
                    ExtensionsAreaImpl.instance.declarePoint(
                        qn,
                        ep.getAttribute("interface").ifEmpty { null },
                        ep.getAttribute("beanClass").ifEmpty { null },
                    )
                }
                "extensions" -> readExtensions(child, d, cl)
                "applicationListeners" -> for (l in children(child, "listener")) d.appListeners.add(listener(l))
                "projectListeners" -> for (l in children(child, "listener")) d.projectListeners.add(listener(l))
                "actions" -> d.actionElements.add(child to (child.getAttribute("resource-bundle").ifEmpty { null } ?: d.resourceBundleBaseName))
            }
        }
    }

    private fun listener(l: Element) = IdeaPluginDescriptorImpl.ListenerDescriptor(
        l.getAttribute("class"), l.getAttribute("topic"),
        l.getAttribute("activeInTestMode") != "false", l.getAttribute("activeInHeadlessMode") != "false",
    )

    private fun readExtensions(block: Element, d: IdeaPluginDescriptorImpl, cl: ClassLoader) {
        val ns = block.getAttribute("defaultExtensionNs").ifEmpty { block.getAttribute("xmlns") }.ifEmpty { "com.intellij" }
        for (e in children(block)) {
            val tag = e.tagName
            val a = attrs(e)
            if (ns == "com.intellij" && tag in HOST_TAGS) {
                val ext = IdeaPluginDescriptorImpl.Ext(tag, a, e)
                when (tag) {
                    "applicationService", "projectService" -> {
                        val impl = a["serviceImplementation"] ?: a["serviceInterface"] ?: continue
                        val sd = ServiceDescriptor(
                            if (tag == "applicationService") Service.Level.APP else Service.Level.PROJECT,
                            a["serviceInterface"], impl, a["testServiceImplementation"], a["headlessImplementation"], a["preload"], cl,
                        )
                        if (tag == "applicationService") d.appServices.add(sd) else d.projectServices.add(sd)
                    }
                    "postStartupActivity", "backgroundPostStartupActivity", "projectActivity" ->
                        a["implementation"]?.let { d.startupActivities.add(it) }
                    "toolWindow" -> d.toolWindows.add(ext)
                    "applicationConfigurable" -> d.appConfigurables.add(ext)
                    "projectConfigurable" -> d.projectConfigurables.add(ext)
                    "notificationGroup" -> d.notificationGroups.add(ext)
                    "statusBarWidgetFactory" -> d.statusBarWidgetFactories.add(ext)
                }
            }
            val qualified = if (tag.contains('.') && ns != "com.intellij" && tag.startsWith(ns)) tag else "$ns.$tag"
            ExtensionsAreaImpl.instance.addDescriptor(ExtensionsAreaImpl.ExtensionDescriptor(qualified, a, e, d, cl))
        }
    }
}
