// Stand-in for the IntelliJ Platform's project: a plain host implementation, not the real platform.
package com.intellij.openapi.project.impl

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.impl.stores.IProjectStore
import com.intellij.openapi.components.impl.stores.StateStore
import com.intellij.openapi.project.Project
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.serviceContainer.ServiceDescriptor
import java.nio.file.Path

/** A project is a folder; its settings live in `<folder>/.idea/` (workspace.xml and the @Storage files). */
class ProjectImpl(app: ApplicationImpl, val baseDir: Path, private val projectName: String = baseDir.fileName?.toString() ?: "project",
                  override val isDefault: Boolean = false) :
    ComponentManagerImpl("Project($projectName)", app), Project {
    override val level: Service.Level get() = Service.Level.PROJECT

    @Volatile var opened = false
    @Volatile var initialized = false

    val projectStore: IProjectStore = object : IProjectStore {
        override val projectBasePath: Path get() = baseDir
        override val directoryStorePath: Path get() = baseDir.resolve(Project.DIRECTORY_STORE_FOLDER)
        override val projectWorkspaceId: String get() = locationHash
        override val projectFilePath: Path get() = directoryStorePath.resolve("misc.xml")
        override val workspacePath: Path get() = directoryStorePath.resolve("workspace.xml")
    }

    override val stateStore: StateStore = StateStore("project") { spec ->
        val ideaDir = baseDir.resolve(Project.DIRECTORY_STORE_FOLDER)
        when (spec) {
            "\$WORKSPACE_FILE\$", "\$PRODUCT_WORKSPACE_FILE\$" -> ideaDir.resolve("workspace.xml")
            "\$PROJECT_FILE\$" -> ideaDir.resolve("misc.xml")
            "\$CACHE_FILE\$" -> Path.of(PathManager.getSystemPath(), "projects", locationHash, "cache-state.xml")
            else -> ideaDir.resolve(spec.removePrefix("\$PROJECT_CONFIG_DIR\$/"))
        }
    }

    override fun registrations(): Map<String, ServiceDescriptor> =
        PluginManagerCore.descriptors().flatMap { it.projectServices }.associateBy { it.key }

    override fun projectForInjection(): Project = this

    override val name: String get() = projectName
    override val basePath: String get() = baseDir.toString().replace('\\', '/')
    override val projectFilePath: String get() = projectStore.projectFilePath.toString().replace('\\', '/')
    override val presentableUrl: String get() = basePath
    override val locationHash: String get() = projectName + "." + Integer.toHexString(basePath.hashCode())
    override val isOpen: Boolean get() = opened && !isDisposed
    override val isInitialized: Boolean get() = initialized && !isDisposed

    override fun save() = saveState()

    override fun toString(): String = "Project(name=$projectName, containerState=${if (isDisposed) "DISPOSED" else "ACTIVE"}, componentStore=$basePath)"
}
