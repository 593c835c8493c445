/*
 * Runs as both an application and a project service. It holds the coroutine scope it is given,
 * keeps the signed-in user up to date from auth status updates, and subscribes to policy changes.
 * It also asks the agent process for a base folder and builds per-conversation persistence folders
 * under it. As a Disposable it acts as a parent, so anything registered through the companion is
 * disposed with this service. The companion looks up the application or project instance.
 */
package com.github.cyvotia

import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.policy.subscribeToCopilotPolicyChanges
import com.github.cyvotia.status.CopilotAuthStatus
import com.github.cyvotia.status.subscribeToCopilotAuthStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPersistenceCommand
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.util.io.await
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Service(Service.Level.APP, Service.Level.PROJECT)
class CopilotPluginService(val coroutineScope: CoroutineScope) : Disposable.Default {

    /**
     * Only a Ready status sets this. Other statuses leave the previous user in place.
     */
    var currentUser: GitHubUser? = null
        private set

    init {
        subscribeToCopilotAuthStatus { status ->
            when (status) {
                is CopilotAuthStatus.Ready -> {
                    this.currentUser = status.user
                }
                else -> {
                    // ignore other states
                }
            }
        }

        subscribeToCopilotPolicyChanges(this)
    }

    /**
     * The folder <agent's persistence folder>/<code>/<category>/<persistenceId>, created when missing; null when the
     * agent names no folder or cannot be asked.
     */
    suspend fun persistencePathOrNull(code: String, category: String, persistenceId: String): Path? = try {
        // A missing response or path yields null. Otherwise the folders are created on the IO
        // dispatcher, so base path /p with "chat", "c", "42" gives /p/chat/c/42.
        CopilotAgentProcessService.getInstance().executeCommand(ConversationPersistenceCommand()).await()
            ?.path
            ?.let { withContext(Dispatchers.IO) { Files.createDirectories(Paths.get(it, code, category, persistenceId)) } }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the calling coroutine stops instead of logging it and
        // getting null.
        throw e
    } catch (e: Exception) {
        thisLogger().warn("failed to retrieve persistence path from agent", e)
        null
    }

    companion object {
        fun getInstance(): CopilotPluginService = service<CopilotPluginService>()
        fun getInstance(project: Project) = project.service<CopilotPluginService>()

        fun getCoroutineScope(): CoroutineScope = getInstance().coroutineScope
        /**
         * A disposed project yields null rather than a service lookup on that project.
         */
        fun getCoroutineScope(project: Project): CoroutineScope? = if (project.isDisposed) null else getInstance(project).coroutineScope

        /**
         * The disposable's lifetime is tied to the application-level service.
         */
        fun register(disposable: Disposable) = Disposer.register(getInstance(), disposable)
        fun register(project: Project, disposable: Disposable) = Disposer.register(getInstance(project), disposable)

    }
}
