// Stand-in for the IntelliJ Platform's settings dialog: a plain host implementation, not the real platform.
package com.intellij.openapi.options.newEditor

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.serviceContainer.Instantiator
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.KeyboardFocusManager
import java.util.concurrent.CompletableFuture
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities

/**
 * The settings dialog: the plugin's `<applicationConfigurable>` / `<projectConfigurable>` pages in a list on the left,
 * the selected page on the right; OK applies every modified page, Cancel resets nothing and disposes the UI.
 */
class SettingsDialog(project: Project?, val configurables: List<Configurable>, initial: Configurable?) : DialogWrapper(project, true), Settings {
    /**
     * Pages sit in a flat list in creation order, and the plugin.xml group and parent nesting of
     * the platform's tree is not reproduced.
     */
    private val model = DefaultListModel<Configurable>().also { m -> configurables.forEach { m.addElement(it) } }
    private val list = JList(model)
    private val pagePanel = JPanel(BorderLayout())
    private val created = HashMap<Configurable, JComponent?>()
    private var current: Configurable? = null

    init {
        title = "Settings"
        list.selectionMode = ListSelectionModel.SINGLE_SELECTION
        list.cellRenderer = javax.swing.ListCellRenderer { _, value, _, selected, _ ->
            JLabel(value.getDisplayName()).apply {
                isOpaque = true
                border = javax.swing.BorderFactory.createEmptyBorder(2, 6, 2, 6)
                if (selected) { background = list.selectionBackground; foreground = list.selectionForeground }
            }
        }
        list.addListSelectionListener { if (!it.valueIsAdjusting) list.selectedValue?.let { c -> showPage(c) } }
        init()
        (initial ?: configurables.firstOrNull())?.let { select(it) }
    }

    override fun createCenterPanel(): JComponent {
        val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(list), pagePanel)
        split.dividerLocation = 220
        split.preferredSize = Dimension(900, 600)
        com.intellij.ide.DataManager.registerDataProvider(pagePanel, DataProvider { id -> if (id == Settings.KEY.name) this else null })
        return split
    }

    private fun showPage(c: Configurable) {
        current = c
        val comp = created.getOrPut(c) {
            try { c.createComponent().also { c.reset() } } catch (t: Throwable) { LOG.error("Cannot create settings page ${c.getDisplayName()}", t); null }
        }
        pagePanel.removeAll()
        // A page taller (or wider) than the dialog scrolls.
        val scroll = JScrollPane(comp ?: JLabel("Cannot show ${c.getDisplayName()}")).apply { border = null; verticalScrollBar.unitIncrement = 16 }
        pagePanel.add(scroll, BorderLayout.CENTER)
        SwingUtilities.invokeLater { scroll.viewport.viewPosition = java.awt.Point(0, 0) } // a page opens at its top, whatever its fields scroll to
        pagePanel.revalidate()
        pagePanel.repaint()
    }

    /** Applies every modified page that was opened; false (and an error text) when one refuses. */
    fun applyAll(): Boolean {
        for ((c, _) in created) {
            try {
                if (c.isModified()) c.apply()
            } catch (e: ConfigurationException) {
                setErrorText(e.message)
                select(c)
                return false
            }
        }
        return true
    }

    override fun doOKAction() {
        if (applyAll()) super.doOKAction()
    }

    /**
     * Only disposeUIResources is called on the opened pages, so a page's cancel() never runs here
     * when the dialog is closed without OK.
     */
    override fun dispose() {
        created.keys.forEach { runCatching { it.disposeUIResources() } }
        created.clear()
        super.dispose()
    }

    override fun <T : Configurable> find(type: Class<T>): T? = configurables.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }
    override fun find(id: String): Configurable? = configurables.firstOrNull { idOf(it) == id }
    /**
     * The returned future is already complete, unlike the platform, whose future finishes once the
     * page is shown.
     */
    override fun select(configurable: Configurable?): CompletableFuture<*> {
        if (configurable != null) list.setSelectedValue(configurable, true)
        return CompletableFuture.completedFuture(null)
    }

    companion object {
        private val LOG = Logger.getInstance(SettingsDialog::class.java)

        /**
         * findInstanceFromFocus reads this field rather than the focused window, so it only finds
         * the dialog opened most recently that is still showing.
         */
        @Volatile private var open: SettingsDialog? = null

        /** The settings dialog that is open (the host has one at a time). */
        @JvmStatic
        fun findInstanceFromFocus(): SettingsDialog? = open?.takeIf { it.isShowing }

        /** The id of a configurable: plugin.xml `id`, or SearchableConfigurable.getId(). */
        @JvmStatic
        fun idOf(c: Configurable): String? = ids[c] ?: (c as? SearchableConfigurable)?.let { runCatching { it.getId() }.getOrNull() }

        private val ids = java.util.WeakHashMap<Configurable, String>()

        /** Creates the configurables declared in plugin.xml (application ones, then the project's). */
        @JvmStatic
        fun createConfigurables(project: Project?): List<Configurable> {
            val out = ArrayList<Configurable>()
            for (d in PluginManagerCore.descriptors()) {
                // Every configurable is built as soon as the dialog is requested, unlike the
                // platform, which builds a page only when it is needed and can take its name from
                // plugin.xml.
                for (ext in d.appConfigurables) create(ext, d, null)?.let { out.add(it) }
                if (project != null) for (ext in d.projectConfigurables) create(ext, d, project)?.let { out.add(it) }
            }
            return out
        }

        private fun create(ext: IdeaPluginDescriptorImpl.Ext, d: IdeaPluginDescriptorImpl, project: Project?): Configurable? {
            val a = ext.attributes
            return try {
                val c: Configurable? = when {
                    a["instance"] != null -> Instantiator.create(Class.forName(a["instance"], true, d.pluginClassLoader), project, null) as Configurable
                    a["provider"] != null -> (Instantiator.create(Class.forName(a["provider"], true, d.pluginClassLoader), project, null) as ConfigurableProvider)
                        .let { if (it.canCreateConfigurable()) it.createConfigurable() else null }
                    else -> null
                }
                if (c != null) a["id"]?.let { synchronized(ids) { ids[c] = it } }
                c
            } catch (t: Throwable) {
                LOG.error("Cannot create configurable $a", t)
                null
            }
        }

        /** Shows the dialog with the first page matching [select]; in a headless host it only logs. */
        @JvmStatic
        fun show(project: Project?, select: (Configurable) -> Boolean) {
            val run = Runnable {
                val all = createConfigurables(project)
                val initial = all.firstOrNull(select)
                // When headless, nothing is shown and nothing is thrown, and the requested page is
                // only kept in lastRequested, whereas a platform dialog cannot open headless.
                if (java.awt.GraphicsEnvironment.isHeadless()) {
                    LOG.info("Settings requested (${initial?.getDisplayName()}), but the host is headless")
                    lastRequested = initial
                    return@Runnable
                }
                val dialog = SettingsDialog(project, all, initial)
                open = dialog
                try { dialog.show() } finally { if (open === dialog) open = null }
            }
            if (SwingUtilities.isEventDispatchThread()) run.run() else SwingUtilities.invokeLater(run)
        }

        /** The page a headless host was asked to show last (tests). */
        @JvmStatic
        @Volatile
        var lastRequested: Configurable? = null

        @JvmStatic
        fun showSingle(project: Project?, configurable: Configurable): Boolean {
            // When headless, this gives false at once instead of opening a dialog.
            if (java.awt.GraphicsEnvironment.isHeadless()) return false
            val dialog = SettingsDialog(project, listOf(configurable), configurable)
            open = dialog
            try { return dialog.showAndGet() } finally { if (open === dialog) open = null }
        }

        @Suppress("unused") private fun keep() = KeyboardFocusManager::class
    }
}
