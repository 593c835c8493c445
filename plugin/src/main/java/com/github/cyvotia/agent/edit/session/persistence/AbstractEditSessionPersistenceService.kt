/*
 * Resolves a per-project directory where chat edit sessions are stored, under a base path that the
 * agent reports. persistenceBasePath asks the agent with a bounded blocking wait and turns any
 * exception into null. persistencePath then appends the lowercased product code,
 * "chat-edit-sessions" and the project's id, falling back to its name, and creates the directories
 * only on request.
 */
package com.github.cyvotia.agent.edit.session.persistence

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.platform.utils.id
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

abstract class AbstractEditSessionPersistenceService : EditSessionPersistenceService {
    protected fun Project.persistencePath(create: Boolean): Path? {
        val basePath = persistenceBasePath() ?: return null
        val persistenceId = id ?: name
        val productCode = ApplicationInfo.getInstance().build.productCode.lowercase()
        val path = Paths.get(basePath.toString(), productCode, "chat-edit-sessions", persistenceId)
        // When create is false, the returned path may not exist yet.
        if (create) {
            path.createDirs()
        }
        return path
    }

    protected fun persistenceBasePath(): Path? {
        return try {
            // A missing response or a null path also yields null, so callers must handle having no
            // directory.
            val response = CopilotAgentConversationClient().persistencePath().blockingGet(1000)
            response?.path?.let { Paths.get(it) }
        } catch (ex: Exception) {
            logger<AbstractEditSessionPersistenceService>().warn("failed to retrieve persistence path from agent", ex)
            null
        }
    }

    protected fun Path.createDirs(): Path? = Files.createDirectories(this)
}
