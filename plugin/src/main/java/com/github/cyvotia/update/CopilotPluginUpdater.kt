package com.github.cyvotia.update

import com.github.cyvotia.CopilotPlugin
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.UpdateChannel
import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

import java.io.File
import java.net.URI
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Looks for a newer release of the plugin in the update list (an `updatePlugins.xml`-style file:
 * `<plugins><plugin id="…" version="…" url="…"/></plugins>`) that the system property
 * [UPDATES_URL_PROPERTY] names, and tells the user when one is there.
 */
object CopilotPluginUpdater {
    const val UPDATES_URL_PROPERTY = "copilot.plugin.updates.url"
    private const val NOTIFICATION_GROUP = "copilot.notifications"
    private val LOG = Logger.getInstance(CopilotPluginUpdater::class.java)

    /** A release found in the update list. */
    data class PluginUpdate(val version: String, val downloadUrl: String?)

    class CheckUpdatesTask(project: Project) : Task.Backgroundable(project, "Checking for plugin updates", true) {
        override fun run(indicator: ProgressIndicator) {
            val location = System.getProperty(UPDATES_URL_PROPERTY)
            if (location.isNullOrBlank()) {
                LOG.debug("No update list configured ($UPDATES_URL_PROPERTY)")
                return
            }
            val update = try {
                val channel = CopilotApplicationSettings.settings().updateChannel
                    ?: if (CopilotPlugin.isNightlyVersion()) UpdateChannel.Nightly else UpdateChannel.Stable
                findUpdate(location, CopilotPlugin.COPILOT_ID.idString, CopilotPlugin.getVersion(), channel)
            } catch (e: Exception) {
                LOG.warn("Update check failed: ${e.message}")
                return
            } ?: return
            if (indicator.isCanceled) return
            val link = update.downloadUrl?.let { " (<a href=\"$it\">download</a>)" } ?: ""
            Notification(
                NOTIFICATION_GROUP,
                "Plugin update available",
                "Version ${update.version} is available; you have ${CopilotPlugin.getVersion()}.$link",
                NotificationType.INFORMATION,
            ).setListener(NotificationListener.URL_OPENING_LISTENER).notify(project)
        }
    }

    /**
     * The newest release of [pluginId] in the list at [location] if it is newer than [installedVersion]; on the
     * [UpdateChannel.Stable] channel, nightly releases (a version naming "nightly") are passed over.
     */
    @JvmStatic
    fun findUpdate(location: String, pluginId: String, installedVersion: String, channel: UpdateChannel): PluginUpdate? {
        val stream = if (location.contains("://")) URI(location).toURL().openStream() else File(location).inputStream()
        // Entities and DTDs outside the list are not loaded, so a list cannot make the parser read files or hosts.
        val factory = DocumentBuilderFactory.newInstance().apply {
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        }
        val document = stream.use { factory.newDocumentBuilder().parse(it) }
        val plugins = document.getElementsByTagName("plugin")
        var best: PluginUpdate? = null
        for (i in 0 until plugins.length) {
            val element = plugins.item(i) as? org.w3c.dom.Element ?: continue
            if (element.getAttribute("id") != pluginId) continue
            val version = element.getAttribute("version").takeIf { it.isNotBlank() } ?: continue
            if (channel == UpdateChannel.Stable && version.contains("nightly", ignoreCase = true)) continue
            if (best == null || compareVersions(version, best.version) > 0) {
                best = PluginUpdate(version, element.getAttribute("url").takeIf { it.isNotBlank() })
            }
        }
        return best?.takeIf { compareVersions(it.version, installedVersion) > 0 }
    }

    /** Compares dotted versions part by part, numbers as numbers ("1.10" > "1.9"). */
    @JvmStatic
    fun compareVersions(a: String, b: String): Int {
        val left = a.split('.', '-', '+')
        val right = b.split('.', '-', '+')
        for (i in 0 until maxOf(left.size, right.size)) {
            val l = left.getOrElse(i) { "0" }
            val r = right.getOrElse(i) { "0" }
            val ln = l.toLongOrNull()
            val rn = r.toLongOrNull()
            val result = if (ln != null && rn != null) ln.compareTo(rn) else l.compareTo(r)
            if (result != 0) return result
        }
        return 0
    }
}
