/*
 * Wraps an IDE project as a chat-session persistence handle: it exposes an identity, works out
 * where this project's chat sessions are stored, and passes project-close events to listeners
 * registered here. The platform factory reads the id, name and storage directory, then calls the
 * general factory. In that factory, the product code, directory creation, base-path lookup and
 * close subscription can each be replaced through parameters; the defaults use the IDE, the file
 * system, the agent and the application message bus.
 */
package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.platform.utils.application
import com.github.cyvotia.platform.utils.id
import com.github.cyvotia.platform.utils.ideaDir
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.subscribe
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.project.ProjectCloseListener
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import com.intellij.openapi.project.Project as PlatformProject

interface Project {
    val id: String?
    val name: String
    val persistenceId: String
    val oldPersistencePath: Path?

    fun persistencePath(create: Boolean = true): Path?
    fun onClose(listener: () -> Unit)
}

fun Project(platformProject: PlatformProject): Project {
    val projectId = platformProject.id
    val projectName = platformProject.name

    return Project(
        projectId = projectId,
        projectName = projectName,
        projectStoragePath = platformProject.ideaDir,
    )
}

fun Project(
    projectId: String?,
    projectName: String,
    projectStoragePath: Path?,
    ideCode: () -> String = ::defaultIdeCode,
    createDirs: (Path) -> Path = ::defaultCreateDirs,
    persistenceBasePath: () -> Path? = ::defaultPersistenceBasePath,
    projectCloseListener: ((PlatformProject) -> Unit) -> Unit = ::defaultProjectClosedListener,
): Project = object : Project {

    override val id: String? = projectId

    override val name: String = projectName

    // Falls back to the name when there is no id, so a project with id null and name "demo" stores
    // its sessions under "demo".
    override val persistenceId: String = id ?: name

    // Storage directory plus copilot/chatSessions; null when the project has no storage directory.
    override val oldPersistencePath: Path? =
        projectStoragePath?.let { Paths.get(it.toString(), "copilot", "chatSessions") }

    // Filled by onClose; every listener runs, in the order it was added, on each matching close
    // event.
    private val projectCloseListeners = mutableListOf<() -> Unit>()

    init {
        // Platform close events are matched to this project by id, or by name and storage path when
        // it has no id.
        projectCloseListener { platformProject ->
            projectCloseListeners.forEach { listener ->
                if (if (id != null) id == platformProject.id else name == platformProject.name && projectStoragePath == platformProject.ideaDir) {
                    listener()
                }
            }
        }
    }

    // Null whenever the base path is unavailable. For example, base /data, product code "IC" and
    // persistenceId "p1" give /data/ic/chat-sessions/p1. The built path is returned even when
    // create is false, in which case no directory is made.
    override fun persistencePath(create: Boolean): Path? = persistenceBasePath()?.let { basePath ->
        Paths.get(
            basePath.toString(),
            ideCode().lowercase(),
            "chat-sessions",
            persistenceId,
        ).also {
            if (create) {
                createDirs(it)
            }
        }
    }

    override fun onClose(listener: () -> Unit) {
        projectCloseListeners.add(listener)
    }
}

private fun defaultIdeCode(): String = ApplicationInfo.getInstance().build.productCode

private fun defaultCreateDirs(path: Path): Path = Files.createDirectories(path)

/**
 * Subscribes at application level, so a close of any project reaches the id or name filter in the
 * init block. Each constructed Project adds its own subscription.
 */
private fun defaultProjectClosedListener(onClose: (PlatformProject) -> Unit) {
    application().subscribe(ProjectCloseListener.TOPIC, object : ProjectCloseListener {
        override fun projectClosed(project: PlatformProject) {
            onClose(project)
        }
    })
}

private val log = GitHubLogger(Project::class.java)
/**
 * Waits for the agent with a 1000 timeout. Any exception is logged and turned into null, which
 * makes persistencePath return null.
 */
private fun defaultPersistenceBasePath(): Path? = try {
    CopilotAgentConversationClient()
        .persistencePath()
        .blockingGet(1000)
        ?.path
        ?.let { Paths.get(it) }
} catch (ex: Exception) {
    log.warn("failed to retrieve persistence path from agent", ex)
    null
}
