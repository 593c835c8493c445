// Stand-in for the IntelliJ Platform's tool window manager: a plain host implementation, not the real platform.
package com.intellij.openapi.wm.impl

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.serviceContainer.Instantiator
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The project's tool windows: the plugin.xml `<toolWindow>`s (registered when the project opens) and those registered in code. */
class ToolWindowManagerImpl(override val project: Project) : ToolWindowManager() {
    private val windows = ConcurrentHashMap<String, ToolWindowImpl>()
    private val order = CopyOnWriteArrayList<String>()
    @Volatile private var active: String? = null

    /** Called by the main window when tool windows change (stripe buttons, side panels). */
    var uiListener: (() -> Unit)? = null

    override val toolWindowIds: Array<String> get() = order.toTypedArray()
    override val activeToolWindowId: String? get() = active?.takeIf { windows[it]?.isVisible == true }
    val toolWindows: List<ToolWindowImpl> get() = order.mapNotNull { windows[it] }

    override fun getToolWindow(id: String?): ToolWindow? = id?.let { windows[it] }

    /** Registers the host's project view and the `<toolWindow>` extensions of the loaded plugins. */
    fun registerFromPlugins() {
        val ids = arrayListOf(com.intellij.ide.projectView.impl.ProjectViewToolWindowFactory.ID)
        register(ids[0], ToolWindowAnchor.LEFT, com.intellij.ide.projectView.impl.ProjectViewToolWindowFactory(), false)
        for (d in PluginManagerCore.descriptors()) {
            for (ext in d.toolWindows) {
                // Only id, factoryClass, anchor, canCloseContents and icon are read here. Other
                // `<toolWindow>` attributes the platform honours, such as secondary or
                // conditionClass, are ignored.
                val a = ext.attributes
                val id = a["id"] ?: continue
                try {
                    val factory = a["factoryClass"]?.let {
                        Instantiator.create(Class.forName(it, true, d.pluginClassLoader), project) { (project as com.intellij.serviceContainer.ComponentManagerImpl).childScope(it) } as ToolWindowFactory
                    }
                    if (factory != null && !factory.shouldBeAvailable(project)) {
                        LOG.info("Tool window $id is not available in $project")
                    }
                    val tw = register(id, a["anchor"]?.let { ToolWindowAnchor.fromText(it) } ?: factory?.anchor ?: ToolWindowAnchor.LEFT,
                        factory, a["canCloseContents"] == "true")
                    a["icon"]?.let { spec -> resolveIcon(spec, d.pluginClassLoader)?.let { tw.setIcon(it) } } ?: factory?.icon?.let { tw.setIcon(it) }
                    factory?.let {
                        it.init(tw)
                        tw.setAvailable(it.shouldBeAvailable(project))
                    }
                    ids.add(id)
                } catch (t: Throwable) {
                    LOG.error("Cannot register tool window $id", t)
                }
            }
        }
        if (ids.isNotEmpty()) project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowsRegistered(ids, this)
    }

    private fun resolveIcon(spec: String, cl: ClassLoader): javax.swing.Icon? = try {
        if (spec.contains('/')) IconLoader.getIcon(if (spec.startsWith("/")) spec else "/$spec", cl)
        else {
            val cls = Class.forName(spec.substringBeforeLast('.'), true, cl)
            val name = spec.substringAfterLast('.')
            (cls.fields.firstOrNull { it.name == name }?.get(null)
                ?: cls.getMethod("get$name").invoke(cls.getField("INSTANCE").get(null))) as? javax.swing.Icon
        }
    } catch (_: Throwable) { null }

    private fun register(id: String, anchor: ToolWindowAnchor, factory: ToolWindowFactory?, canClose: Boolean): ToolWindowImpl {
        // A duplicate id returns the window already registered, and registerToolWindow then
        // applies the new task's icon, stripe title, component and factory init to it. The
        // platform rejects a duplicate id with an exception.
        windows[id]?.let { return it }
        val tw = ToolWindowImpl(this, id, anchor, factory, canClose)
        windows[id] = tw
        order.add(id)
        // as on the platform, each registered tool window gets its "Activate<id>ToolWindow" action
        com.intellij.ide.actions.ActivateToolWindowAction.ensureToolWindowActionRegistered(id, com.intellij.openapi.actionSystem.ActionManager.getInstance())
        uiChanged()
        return tw
    }

    override fun registerToolWindow(task: RegisterToolWindowTask): ToolWindow {
        val tw = register(task.id, task.anchor, task.contentFactory, task.canCloseContent)
        task.icon?.let { tw.setIcon(it) }
        task.stripeTitle?.let { tw.setStripeTitle(it()) }
        task.component?.let { c ->
            tw.contentManager.addContent(com.intellij.ui.content.ContentFactory.getInstance().createContent(c, "", false))
        }
        task.contentFactory?.init(tw)
        project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowsRegistered(listOf(task.id), this)
        return tw
    }

    override fun registerToolWindow(id: String, canCloseContent: Boolean, anchor: ToolWindowAnchor): ToolWindow =
        registerToolWindow(RegisterToolWindowTask(id = id, anchor = anchor, canCloseContent = canCloseContent))

    override fun registerToolWindow(id: String, canCloseContent: Boolean, anchor: ToolWindowAnchor, parentDisposable: Disposable, canWorkInDumbMode: Boolean): ToolWindow {
        val tw = registerToolWindow(id, canCloseContent, anchor)
        Disposer.register(parentDisposable) { unregisterToolWindow(id) }
        return tw
    }

    override fun registerToolWindow(id: String, canCloseContent: Boolean, anchor: ToolWindowAnchor, parentDisposable: Disposable, canWorkInDumbMode: Boolean, secondary: Boolean): ToolWindow =
        registerToolWindow(id, canCloseContent, anchor, parentDisposable, canWorkInDumbMode)

    override fun unregisterToolWindow(id: String) {
        val tw = windows.remove(id) ?: return
        order.remove(id)
        project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowUnregistered(id, tw)
        tw.dispose()
        uiChanged()
    }

    override fun invokeLater(runnable: Runnable) = ApplicationManager.getApplication().invokeLater(runnable)

    override fun isEditorComponentActive(): Boolean = active == null

    /**
     * This only forgets the remembered tool window. The platform also moves focus to the editor.
     */
    override fun activateEditorComponent() { active = null }

    internal fun visibilityChanged(tw: ToolWindowImpl) {
        if (tw.isVisible) {
            // one visible tool window per anchor
            for (other in windows.values) if (other !== tw && other.anchor == tw.anchor && other.isVisible) other.hide()
            active = tw.id
        } else if (active == tw.id) active = null
        uiChanged()
        val pub = project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC)
        if (tw.isVisible) pub.toolWindowShown(tw)
        pub.stateChanged(this)
    }

    internal fun stripeChanged(@Suppress("UNUSED_PARAMETER") tw: ToolWindowImpl) = uiChanged()

    private fun uiChanged() {
        val l = uiListener ?: return
        if (javax.swing.SwingUtilities.isEventDispatchThread()) l() else javax.swing.SwingUtilities.invokeLater(l)
    }

    fun disposeAll() {
        for (id in order.toList()) windows[id]?.dispose()
        windows.clear()
        order.clear()
    }

    companion object {
        private val LOG = Logger.getInstance(ToolWindowManagerImpl::class.java)
    }
}
