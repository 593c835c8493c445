/*
 * On project startup, waits until Copilot auth reports Ready and takes the signed-in user's name
 * from it. It then copies each chat input scope's persisted selected model into
 * UserSelectedModelService, off the calling thread. execute suspends until the first Ready status
 * arrives, then hands the name to performMigration on the IO dispatcher. performMigration does
 * nothing in unit test mode or when the name is blank. Failures are logged as warnings rather than
 * thrown.
 */
package com.github.cyvotia.model

import com.github.cyvotia.chat.session.persistence.chatSessionsPersistenceService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.status.CopilotAuthStatus
import com.github.cyvotia.status.CopilotAuthStatusSubscription
import com.github.cyvotia.status.subscribeToCopilotAuthStatus
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

class ModelMigrationServiceActivity : ProjectActivity {
    private val log = GitHubLogger(ModelMigrationServiceActivity::class.java)

    override suspend fun execute(project: Project) {
        // Waits for the first Ready auth status and takes the signed-in user's name from it
        val rawName = suspendCancellableCoroutine<String?> { cont ->
            lateinit var sub: CopilotAuthStatusSubscription
            // The callback ignores every status except Ready.
            sub = subscribeToCopilotAuthStatus { status ->
                when (status) {
                    is CopilotAuthStatus.Ready -> {
                        // The isActive check lets the continuation resume only once, so later
                        // Ready statuses or one arriving after cancellation do nothing. Any
                        // failure while unsubscribing is swallowed so it cannot block the resume.
                        if (cont.isActive) {
                            try {
                                sub.unsubscribe()
                            } catch (_: Throwable) {
                            }
                            cont.resume(status.user.name)
                        }
                    }
                    else -> {}
                }
            }
            // If the waiting coroutine is cancelled, the subscription is removed so the listener
            // does not outlive it.
            cont.invokeOnCancellation {
                try {
                    sub.unsubscribe()
                } catch (_: Throwable) {
                }
            }
        }
        // A null name becomes a fixed placeholder, so the blank check in performMigration only
        // catches empty or whitespace names.
        val userName = rawName ?: "unknown-user"

        withContext(Dispatchers.IO) {
            try {
                performMigration(project, userName)
            } catch (e: Exception) {
                log.warn(e)
            }
        }
    }

    private fun performMigration(project: Project, userName: String) {
        if (ApplicationManager.getApplication().isUnitTestMode) {
            log.info("Model migration skipped in test mode")
            return
        }
        if (userName.isBlank()) {
            log.warn("Model migration skipped due to blank username")
            return
        }

        val persistence = project.chatSessionsPersistenceService(userName)
        val userSelectedModel = project.service<UserSelectedModelService>()

        try {
            // Each scope is mapped to this package's ModelScope through its string form. Scopes
            // with no stored model are skipped, and any exception ends the loop with a warning.
            com.github.cyvotia.chat.input.ModelScope.entries.forEach { scope ->
                val key = persistence.getSelectedModel(scope)
                if (key != null) {
                    val targetScope = ModelScope.fromName(scope.toString())
                    userSelectedModel.setSelectedModelForMigration(targetScope, key)
                }
            }
        } catch (e: Exception) {
            log.warn(e)
        }
    }
}
