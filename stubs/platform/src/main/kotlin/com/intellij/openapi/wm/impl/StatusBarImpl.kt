// Stand-in for the IntelliJ Platform's status bar: a plain host implementation, not the real platform.
package com.intellij.openapi.wm.impl

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.serviceContainer.Instantiator
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.ConcurrentHashMap
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** An info text on the left, widgets (from `<statusBarWidgetFactory>` and addWidget) on the right. */
class StatusBarImpl(override val project: Project?) : StatusBar {
    private val panel = JPanel(BorderLayout())
    private val infoLabel = JLabel(" ")
    private val widgetsPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0))
    private val widgets = LinkedHashMap<String, StatusBarWidget>()
    private val components = ConcurrentHashMap<String, JComponent>()

    override val component: JComponent get() = panel

    init {
        panel.border = BorderFactory.createEmptyBorder(2, 6, 2, 6)
        panel.add(infoLabel, BorderLayout.CENTER)
        panel.add(widgetsPanel, BorderLayout.EAST)
    }

    override var info: String? = null
        set(value) { field = value; infoLabel.text = value ?: " " }

    override val allWidgets: Collection<StatusBarWidget> get() = synchronized(widgets) { widgets.values.toList() }

    /** Creates the widgets of the plugins' status bar widget factories. */
    fun createWidgetsFromFactories() {
        val p = project ?: return
        for (d in PluginManagerCore.descriptors()) {
            for (ext in d.statusBarWidgetFactories) {
                val cn = ext.attributes["implementation"] ?: continue
                try {
                    val factory = Instantiator.create(Class.forName(cn, true, d.pluginClassLoader), p, null) as StatusBarWidgetFactory
                    // Only the factory's default decides here. The platform also applies the
                    // user's status bar widget settings, which can turn a widget on or off.
                    if (factory.isAvailable(p) && factory.isEnabledByDefault()) addWidget(factory.createWidget(p))
                } catch (t: Throwable) {
                    LOG.error("Cannot create status bar widget $cn", t)
                }
            }
        }
    }

    override fun addWidget(widget: StatusBarWidget) {
        synchronized(widgets) { widgets[widget.ID()] = widget }
        if (project != null) Disposer.tryRegister(project, widget)
        widget.install(this)
        val c: JComponent = if (widget is CustomStatusBarWidget) widget.getComponent() else JLabel().also { label ->
            label.addMouseListener(object : MouseAdapter() {
                // A click only reaches the presentation's click consumer, so a
                // MultipleTextValuesPresentation's popup is never shown here. The platform opens
                // that popup on click.
                override fun mouseClicked(e: MouseEvent) { widget.getPresentation()?.getClickConsumer()?.consume(e) }
            })
        }
        components[widget.ID()] = c
        edt { widgetsPanel.add(c); refresh(widget); widgetsPanel.revalidate() }
    }

    override fun addWidget(widget: StatusBarWidget, parentDisposable: Disposable) {
        addWidget(widget)
        Disposer.register(parentDisposable) { removeWidget(widget.ID()) }
    }

    override fun removeWidget(id: String) {
        val w = synchronized(widgets) { widgets.remove(id) } ?: return
        val c = components.remove(id)
        edt { if (c != null) widgetsPanel.remove(c); widgetsPanel.revalidate(); widgetsPanel.repaint() }
        Disposer.dispose(w)
    }

    override fun updateWidget(id: String) {
        val w = synchronized(widgets) { widgets[id] } ?: return
        edt { refresh(w) }
    }

    override fun getWidget(id: String): StatusBarWidget? = synchronized(widgets) { widgets[id] }

    private fun refresh(w: StatusBarWidget) {
        val label = components[w.ID()] as? JLabel ?: return
        when (val p = w.getPresentation()) {
            is StatusBarWidget.TextPresentation -> { label.text = p.getText(); label.icon = null }
            is StatusBarWidget.IconPresentation -> { label.icon = p.getIcon(); label.text = null }
            is StatusBarWidget.MultipleTextValuesPresentation -> { label.text = p.getSelectedValue(); label.icon = p.getIcon() }
            else -> {}
        }
        label.toolTipText = w.getPresentation()?.getTooltipText()
        label.repaint()
    }

    private fun edt(r: () -> Unit) = if (javax.swing.SwingUtilities.isEventDispatchThread()) r() else javax.swing.SwingUtilities.invokeLater(r)

    companion object {
        private val LOG = Logger.getInstance(StatusBarImpl::class.java)
    }
}
