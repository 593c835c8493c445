/*
 * Builds the folder for each project's chat-agent sessions under a base path reported by the agent
 * process. The path is base/productCode in lower case/chat-agent-sessions/(project id, or its name
 * if the id is null). If the base cannot be fetched, every step returns null.
 */
package com.github.cyvotia.agent.session.persistence

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPersistenceCommand
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.platform.utils.id
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

abstract class AbstractAgentSessionPersistenceService : AgentSessionPersistenceService {
    protected fun Project.persistencePath(create: Boolean): Path? {
        val basePath = persistenceBasePath() ?: return null
        return Paths
            .get(
                basePath.toString(),
                ApplicationInfo.getInstance().build.productCode.lowercase(),
                "chat-agent-sessions",
                id ?: name
            )
            .also {
                // Directories are created only on request. Files.createDirectories makes missing
                // parents, but an IOException it throws is not caught here.
                if (create) it.createDirs()
            }
    }

    protected fun persistenceBasePath(): Path? {
        return try {
            // Blocks the caller on the agent's reply through blockingGet(1000). A null reply or a
            // null path gives null.
            CopilotAgentProcessService.getInstance().executeCommand(ConversationPersistenceCommand())
                .blockingGet(1000)
                ?.path
                ?.let { Paths.get(it) }
        } catch (ex: Exception) {
            // Any failure, such as a timeout or an error in the command, is logged as a warning
            // and turned into null.
            Logger.getInstance(AbstractAgentSessionPersistenceService::class.java).warn(
                "failed to retrieve persistence path from agent",
                ex
            )
            null
        }
    }

    protected fun Path.createDirs(): Path? = Files.createDirectories(this)
}
