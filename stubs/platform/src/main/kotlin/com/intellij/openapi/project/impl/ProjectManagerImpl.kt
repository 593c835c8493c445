// Stand-in for the IntelliJ Platform's project manager: a plain host implementation, not the real platform.
package com.intellij.openapi.project.impl

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.startup.impl.StartupManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.serviceContainer.Instantiator
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Opens and closes projects: opening creates the project container, subscribes the plugin's `<projectListeners>`,
 * publishes ProjectManagerListener.projectOpened, then runs the startup activities (ProjectActivity in the project's
 * coroutine scope, StartupActivity on a pooled thread). [openProject] waits for the activities when `waitForStartup`.
 */
class ProjectManagerImpl : ProjectManager() {
    private val projects = CopyOnWriteArrayList<ProjectImpl>()
    private val listeners = CopyOnWriteArrayList<ProjectManagerListener>()

    override val openProjects: Array<Project> get() = projects.filter { !it.isDisposed }.toTypedArray()

    /** As on the platform, a project of its own that no window shows and that is never open, with no tool windows. */
    override val defaultProject: Project by lazy {
        val app = ApplicationManager.getApplication() as ApplicationImpl
        ProjectImpl(app, Path.of(com.intellij.openapi.application.PathManager.getConfigPath(), "default-project"), "Default (Template) Project", isDefault = true).also {
            Disposer.register(app, it)
            it.registerServiceInstance(com.intellij.openapi.wm.ToolWindowManager::class.java, com.intellij.openapi.wm.impl.ToolWindowManagerImpl(it))
        }
    }

    override fun addProjectManagerListener(listener: ProjectManagerListener) { listeners.add(listener) }
    override fun removeProjectManagerListener(listener: ProjectManagerListener) { listeners.remove(listener) }
    override fun addProjectManagerListener(project: Project, listener: ProjectManagerListener) {
        listeners.add(listener)
        Disposer.register(project) { listeners.remove(listener) }
    }

    override fun loadAndOpenProject(filePath: String): Project = openProject(Path.of(filePath), waitForStartup = false)

    /** Opens [dir] as a project (creating the folder when missing). */
    fun openProject(dir: Path, waitForStartup: Boolean): ProjectImpl {
        val app = ApplicationManager.getApplication() as ApplicationImpl
        val abs = dir.toAbsolutePath().normalize()
        projects.firstOrNull { it.baseDir == abs && !it.isDisposed }?.let { return it }
        java.nio.file.Files.createDirectories(abs)
        val project = ProjectImpl(app, abs)
        Disposer.register(app, project)
        project.registerServiceInstance(StartupManager::class.java, StartupManagerImpl(project))
        subscribeListeners(project)
        projects.add(project)
        project.opened = true
        com.intellij.openapi.vfs.LocalFileSystem.getInstance().refresh(false) // the VFS takes the project's files as seen
        LOG.info("Opening project ${project.name} at $abs")
        project.preloadServices()
        project.registerServiceInstance(com.intellij.openapi.wm.ToolWindowManager::class.java, com.intellij.openapi.wm.impl.ToolWindowManagerImpl(project))
        (com.intellij.openapi.wm.ToolWindowManager.getInstance(project) as com.intellij.openapi.wm.impl.ToolWindowManagerImpl).registerFromPlugins()
        publishOpened(project)
        val job = project.coroutineScope.launch { runStartupActivities(project) }
        if (waitForStartup) {
            runBlocking { job.join() }
        }
        return project
    }

    private fun subscribeListeners(project: ProjectImpl) {
        val app = ApplicationManager.getApplication()
        for (d in PluginManagerCore.descriptors()) {
            for (l in d.projectListeners) {
                if (app.isUnitTestMode && !l.activeInTestMode) continue
                if (app.isHeadlessEnvironment && !l.activeInHeadlessMode) continue
                project.messageBusImpl.addLazyListener(l.topicClassName) {
                    Instantiator.create(Class.forName(l.className, true, d.pluginClassLoader), project, { project.childScope(l.className) })
                }
            }
        }
    }

    private fun publishOpened(project: Project) {
        for (l in listeners) runCatching { l.projectOpened(project) }.onFailure { LOG.error(it) }
        @Suppress("DEPRECATION")
        ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).projectOpened(project)
    }

    /**
     * As on the platform, each startup activity runs in a coroutine of its own, so one that waits (for a sign-in, say)
     * holds up no other; the project counts as initialized once they have all ended, or after [STARTUP_WAIT_MS].
     */
    private suspend fun runStartupActivities(project: ProjectImpl) {
        val jobs = ArrayList<kotlinx.coroutines.Job>()
        for (d in PluginManagerCore.descriptors()) {
            for (cn in d.startupActivities) {
                if (project.isDisposed) return
                jobs += project.coroutineScope.launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) {
                    try {
                        val activity = Instantiator.create(Class.forName(cn, true, d.pluginClassLoader), project, { project.childScope(cn) })
                        when (activity) {
                            is ProjectActivity -> activity.execute(project)
                            is StartupActivity -> activity.runActivity(project)
                            else -> LOG.warn("$cn is no ProjectActivity / StartupActivity")
                        }
                    } catch (e: Throwable) {
                        if (e is kotlinx.coroutines.CancellationException && project.isDisposed) return@launch
                        LOG.error("Startup activity $cn failed", e)
                    }
                }
            }
        }
        kotlinx.coroutines.withTimeoutOrNull(STARTUP_WAIT_MS) { jobs.forEach { it.join() } }
        if (project.isDisposed) return
        project.initialized = true
        (StartupManager.getInstance(project) as? StartupManagerImpl)?.startupActivitiesPassed()
    }

    override fun closeAndDispose(project: Project): Boolean {
        if (project.isDisposed) return true
        val app = ApplicationManager.getApplication()
        val closeBus = app.messageBus.syncPublisher(ProjectCloseListener.TOPIC)
        val pmBus = app.messageBus.syncPublisher(TOPIC)
        runCatching { closeBus.projectClosingBeforeSave(project); pmBus.projectClosingBeforeSave(project) }.onFailure { LOG.error(it) }
        // As on the platform, the open documents are written to their files before a project closes.
        runCatching { com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().saveAllDocuments() }.onFailure { LOG.warn(it) }
        project.save()
        for (l in listeners) runCatching { l.projectClosing(project) }.onFailure { LOG.error(it) }
        runCatching { closeBus.projectClosing(project); pmBus.projectClosing(project) }.onFailure { LOG.error(it) }
        // As on the platform, the project's coroutine scope (and the service scopes under it) is cancelled once the closing
        // listeners have run, before the project's services are disposed.
        (project as? ProjectImpl)?.coroutineScope?.cancel()
        (project as? ProjectImpl)?.opened = false
        Disposer.dispose(project)
        projects.remove(project)
        for (l in listeners) runCatching { l.projectClosed(project) }.onFailure { LOG.error(it) }
        runCatching { closeBus.projectClosed(project); pmBus.projectClosed(project) }.onFailure { LOG.error(it) }
        LOG.info("Closed project ${project.name}")
        return true
    }

    companion object {
        private val LOG = Logger.getInstance(ProjectManagerImpl::class.java)
        private const val STARTUP_WAIT_MS = 2_000L
    }
}
