/*
 * Exposes an IDE project as an id, a name and the folders where its chat sessions are stored, and
 * lets callers run code when that project closes. The factory builds an anonymous implementation
 * whose outside dependencies (IDE product code, directory creation, base path lookup and close
 * subscription) are parameters that default to platform and agent calls. The session folder is the
 * agent-reported base path, then the lowercased product code, then "chat-sessions", then the
 * persistence id. Close listeners fire once the platform reports a closed project with the same
 * id (or, without an id, the same name and storage folder), after which the subscription is dropped.
 */
package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPersistenceResponse
import com.github.cyvotia.platform.utils.application
import com.github.cyvotia.platform.utils.getId
import com.github.cyvotia.platform.utils.getIdeaDir
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.subscribe
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.project.ProjectCloseListener
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import com.intellij.openapi.project.Project as PlatformProject

/**
 * Abstracts the Intellij project.
 */
interface Project {
    val id: String?

    val name: String

    val persistenceId: String

    val oldPersistencePath: Path?

    /**
     * Returns the path to session persistence folder for the project.
     * If the create parameter is set to true, it also creates the folder. Note: it's recommended set create to false unless we know that the caller is ready to persist files.
     */
    fun persistencePath(create: Boolean): Path?

    fun onClose(listener: () -> Unit)
}

private val log = GitHubLogger(Project::class.java)

/**
 * Factory Method to create Project from IntelliJ project.
 */
fun Project(platformProject: PlatformProject): Project {
    return Project(platformProject.getId(), platformProject.name, platformProject.getIdeaDir())
}

fun Project(
    projectId: String?,
    projectName: String,
    projectStoragePath: Path?,
    ideCode: () -> String = ::defaultIdeCode,
    createDirs: (Path) -> Path = ::defaultCreateDirs,
    persistenceBasePath: () -> Path? = ::defaultPersistenceBasePath,
    projectCloseListener: ((PlatformProject) -> Unit) -> ProjectClosedSubscription = ::defaultProjectClosedListener
): Project {

    return object : Project {
        override val id: String? = projectId

        override val name: String = projectName

        /**
         * Falls back to the name when there is no id, so two id-less projects with the same name
         * share one session folder.
         */
        override val persistenceId: String = id ?: name

        /**
         * The legacy location is "copilot/chatSessions" under the project storage directory, and
         * it is null when no storage path is given.
         */
        override val oldPersistencePath: Path? = projectStoragePath?.let {
            Paths.get(it.toString(), "copilot", "chatSessions")
        }

        private val projectCloseListeners: MutableList<() -> Unit> = mutableListOf()

        init {
            // Declared before assignment so the callback can reach the subscription returned by
            // the same call; if the callback ran before assignment, the safe call below would skip
            // unsubscribing.
            var projectClosedSubscription: ProjectClosedSubscription? = null
            projectClosedSubscription = projectCloseListener { platformProject ->
                // This is a callback from the platform passing all closing projects
                // and we only care if this is being closed
                if (if (id != null) id == platformProject.getId() else name == platformProject.name && projectStoragePath == platformProject.getIdeaDir()) {
                    projectCloseListeners.forEach { it.invoke() }
                    projectClosedSubscription?.unsubscribe()
                }
            }
        }

        override fun persistencePath(create: Boolean): Path? {
            val basePath = persistenceBasePath() ?: return null
            // For example, a base path "/data" with product code "AB" yields
            // "/data/ab/chat-sessions/<persistenceId>".
            val path = Paths.get(basePath.toString(), ideCode().lowercase(), "chat-sessions", persistenceId)

            // The directory is created only on request, but the path is returned either way.
            if (create) {
                path.createDirs()
            }

            return path
        }

        override fun onClose(listener: () -> Unit) {
            // Listeners run in registration order, and one added after the close event has fired
            // is never invoked.
            projectCloseListeners += listener
        }

        private fun Path.createDirs(): Path = createDirs.invoke(this)
    }
}

private fun defaultIdeCode(): String = ApplicationInfo.getInstance().build.productCode

private fun defaultCreateDirs(path: Path): Path = Files.createDirectories(path)

/**
 * Adapts the application message-bus connection so that unsubscribe disconnects it.
 */
private fun defaultProjectClosedListener(onClose: (PlatformProject) -> Unit): ProjectClosedSubscription {
    val subscription = application().subscribe(ProjectCloseListener.TOPIC, object : ProjectCloseListener {
        override fun projectClosed(project: PlatformProject) = onClose.invoke(project)
    })

    return object : ProjectClosedSubscription {
        override fun unsubscribe() {
            subscription.disconnect()
        }
    }
}

private fun defaultPersistenceBasePath(): Path? {
    return try {
        val response: ConversationPersistenceResponse? =
            CopilotAgentConversationClient().persistencePath().blockingGet(1000)
        response?.path?.let { Paths.get(it) }
    } catch (ex: Exception) {
        log.warn("failed to retrieve persistence path from agent", ex)
        null
    }
}
