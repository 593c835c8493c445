// Stand-in for the IntelliJ Platform's startup: a plain host implementation, not the real platform.
package com.intellij.idea

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.plugins.PluginXmlLoader
import com.intellij.openapi.extensions.PluginId
import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionResult
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.ActionManagerImpl
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.IdeFrameImpl
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl
import com.intellij.openapi.wm.impl.WindowManagerImpl
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.serviceContainer.Instantiator
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities
import javax.swing.UIManager

/**
 * The host's programmatic API (used by [Main] and by tests):
 * - [boot]: creates the Application, reads the plugin.xml files on the class path (services, listeners, actions,
 *   keymap, extension points, notification groups), registers the host services;
 * - [openProject]: opens a folder as a project (startup activities, ProjectManagerListener), optionally with its window;
 * - [closeProject], [exit]; [replaceService] for tests; [performAction] / [actionsOfGroup] to drive actions.
 */
object IdeHost {
    private val LOG = Logger.getInstance(IdeHost::class.java)
    @Volatile private var app: ApplicationImpl? = null
    private val frames = java.util.concurrent.ConcurrentHashMap<Project, IdeFrameImpl>()
    private val frameListeners = CopyOnWriteArrayList<(IdeFrameImpl) -> Unit>()

    /** Boots the application once (later calls return the same one). */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun boot(classLoader: ClassLoader = Thread.currentThread().contextClassLoader ?: IdeHost::class.java.classLoader): ApplicationImpl {
        app?.let { if (!it.isDisposed) return it }
        UIManager.put("swing.boldMetal", false) // controls in the plain font, as the platform's are
        LOG.info("Booting host: config=${PathManager.getConfigPath()} system=${PathManager.getSystemPath()} log=${PathManager.getLogPath()}")
        val application = ApplicationImpl()
        ApplicationManager.setApplication(application)
        app = application
        application.registerServiceInstance(ProjectManager::class.java, ProjectManagerImpl())
        application.registerServiceInstance(KeymapManager::class.java, KeymapManager())
        application.registerServiceInstance(WindowManager::class.java, WindowManagerImpl())
        val actionManager = ActionManagerImpl()
        application.registerServiceInstance(ActionManager::class.java, actionManager)

        val plugins = PluginXmlLoader.loadAll(classLoader)
        if (plugins.isEmpty()) LOG.warn("No META-INF/plugin.xml found on the class path")
        // the bundled plugins whose stand-ins the host holds and that the plugin asks for by id
        for ((id, name) in listOf("org.jetbrains.plugins.yaml" to "YAML", "org.intellij.plugins.markdown" to "Markdown"))
            PluginManagerCore.register(IdeaPluginDescriptorImpl(PluginId.getId(id), IdeHost::class.java.classLoader).also { it.name = name })
        for (d in plugins) {
            for (l in d.appListeners) {
                if (application.isUnitTestMode && !l.activeInTestMode) continue
                if (application.isHeadlessEnvironment && !l.activeInHeadlessMode) continue
                application.messageBusImpl.addLazyListener(l.topicClassName) {
                    Instantiator.create(Class.forName(l.className, true, d.pluginClassLoader), null) { application.childScope(l.className) }
                }
            }
            for (g in d.notificationGroups) {
                val id = g.attributes["id"] ?: continue
                val type = when (g.attributes["displayType"]) {
                    "NONE" -> NotificationDisplayType.NONE
                    "STICKY_BALLOON" -> NotificationDisplayType.STICKY_BALLOON
                    "TOOL_WINDOW" -> NotificationDisplayType.TOOL_WINDOW
                    else -> NotificationDisplayType.BALLOON
                }
                NotificationGroupManager.getInstance().register(NotificationGroup(id, type, g.attributes["isLogByDefault"] != "false", g.attributes["toolWindowId"]))
            }
            actionManager.loadPluginActions(d)
        }
        application.preloadServices()
        Runtime.getRuntime().addShutdownHook(Thread({ runCatching { application.saveAll() } }, "host state saver"))
        return application
    }

    /** Opens [dir] as a project; with [showWindow] also creates and shows its main window (on the EDT). */
    @JvmStatic
    @JvmOverloads
    fun openProject(dir: Path, showWindow: Boolean = false, waitForStartup: Boolean = true): Project {
        val application = boot()
        val pm = ProjectManager.getInstance() as ProjectManagerImpl
        val project = pm.openProject(dir, waitForStartup = false)
        if (showWindow && !application.isHeadlessEnvironment) {
            runOnEdt { showFrame(project) }
        }
        if (waitForStartup) waitForStartup(project)
        return project
    }

    @JvmStatic
    fun openProject(path: String, showWindow: Boolean): Project = openProject(Path.of(path), showWindow)

    /** Waits (at most [timeoutMs]) until the project's startup activities have run. */
    @JvmStatic
    @JvmOverloads
    fun waitForStartup(project: Project, timeoutMs: Long = 60_000) {
        val end = System.currentTimeMillis() + timeoutMs
        // On the EDT the startup activities may need the EDT themselves: do not block it.
        if (SwingUtilities.isEventDispatchThread()) return
        while (!project.isInitialized && !project.isDisposed && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    private fun runOnEdt(r: () -> Unit) {
        if (SwingUtilities.isEventDispatchThread()) r() else SwingUtilities.invokeAndWait(r)
    }

    private fun showFrame(project: Project): IdeFrameImpl {
        frames[project]?.let { return it }
        val frame = IdeFrameImpl(project)
        frames[project] = frame
        (WindowManager.getInstance() as WindowManagerImpl).register(project, frame)
        frame.editorArea.add(com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).component, java.awt.BorderLayout.CENTER)
        for (l in frameListeners) runCatching { l(frame) }.onFailure { e -> LOG.error("frame listener failed", e) }
        frame.isVisible = true
        com.intellij.notification.impl.NotificationsManagerImpl.frameShown(project)
        return frame
    }

    /** The main window of [project], if shown. */
    @JvmStatic
    fun frame(project: Project): IdeFrameImpl? = frames[project]

    /** Runs [listener] for each main window created from now on (and the existing ones): the editor stand-in uses it to fill [IdeFrameImpl.editorArea]. */
    @JvmStatic
    fun onFrameCreated(listener: (IdeFrameImpl) -> Unit) {
        frameListeners.add(listener)
        for (f in frames.values) listener(f)
    }

    @JvmStatic
    fun closeProject(project: Project) {
        val frame = frames.remove(project)
        (ToolWindowManager.getInstance(project) as? ToolWindowManagerImpl)?.disposeAll()
        (ProjectManager.getInstance() as ProjectManagerImpl).closeAndDispose(project)
        (WindowManager.getInstance() as WindowManagerImpl).unregister(project)
        frame?.close()
        if (frame != null && frames.isEmpty() && System.getProperty("idea.host.exit.on.close", "true") == "true" &&
            ApplicationManager.getApplicationOrNull()?.isUnitTestMode != true) exit()
    }

    /** Closes the projects, saves and disposes the application; exits the JVM unless in unit-test mode. */
    @JvmStatic
    @Synchronized
    fun exit() {
        val application = app ?: return
        for (p in ProjectManager.getInstance().openProjects) runCatching { closeProject(p) }
        runCatching { application.saveState() }
        Disposer.dispose(application)
        ApplicationManager.setApplication(null)
        app = null
        PluginManagerCore.clear()
        com.intellij.openapi.extensions.impl.ExtensionsAreaImpl.instance.clear()
        LOG.info("Host exited")
        if (!application.isUnitTestMode) Runtime.getRuntime().halt(0)
    }

    /** Replaces a service of [container] (the application or a project) until [parentDisposable] is disposed. */
    @JvmStatic
    fun <T : Any> replaceService(container: ComponentManager, serviceClass: Class<T>, instance: T, parentDisposable: Disposable) {
        (container as ComponentManagerImpl).replaceService(serviceClass, instance, parentDisposable)
    }

    /** A data context with the project (and the extra [data] by key). */
    @JvmStatic
    fun dataContext(project: Project?, vararg data: kotlin.Pair<com.intellij.openapi.actionSystem.DataKey<*>, Any?>): DataContext {
        val frameComponent = project?.let { frames[it]?.rootPane }
        val parent = frameComponent?.let { com.intellij.ide.DataManager.getInstance().getDataContext(it) }
            ?: com.intellij.ide.DataManager.getInstance().getDataContext(null as java.awt.Component?)
        var b = SimpleDataContext.builder().setParent(parent).add(CommonDataKeys.PROJECT, project)
        @Suppress("UNCHECKED_CAST")
        for ((k, v) in data) b = b.add(k as com.intellij.openapi.actionSystem.DataKey<Any>, v)
        return b.build()
    }

    /** The children of group [groupId] as a menu shows them (non-popup subgroups flattened, separators dropped). */
    @JvmStatic
    fun actionsOfGroup(groupId: String): List<AnAction> {
        val group = ActionManager.getInstance().getAction(groupId) as? ActionGroup ?: return emptyList()
        fun flat(g: ActionGroup): List<AnAction> = g.getChildren(null).flatMap {
            when {
                it is com.intellij.openapi.actionSystem.Separator -> emptyList()
                it is ActionGroup && !it.isPopup -> flat(it)
                else -> listOf(it)
            }
        }
        return flat(group)
    }

    /** Updates and performs action [actionId] (on the EDT) in [dataContext], as a menu click would. */
    @JvmStatic
    @JvmOverloads
    fun performAction(actionId: String, dataContext: DataContext, place: String = ActionPlaces.MAIN_MENU): AnActionResult {
        val action = ActionManager.getInstance().getAction(actionId) ?: throw IllegalArgumentException("No action $actionId")
        return performAction(action, dataContext, place)
    }

    @JvmStatic
    @JvmOverloads
    fun performAction(action: AnAction, dataContext: DataContext, place: String = ActionPlaces.MAIN_MENU): AnActionResult {
        var result: AnActionResult = AnActionResult.IGNORED
        runOnEdt { result = ActionUtil.invokeAction(action, dataContext, place) }
        return result
    }

    @Suppress("unused") private fun keep() = ProjectImpl::class
}
