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
import kotlinx.coroutines.CoroutineScope

/**
 * Registered at both application and project level, so getInstance() and getInstance(project)
 * return separate instances, each with its own scope and disposal.
 */
@Service(Service.Level.APP, Service.Level.PROJECT)
class CopilotPluginService(val coroutineScope: CoroutineScope) : Disposable.Default {

    var currentUser: GitHubUser? = null
        private set

    init {
        subscribeToCopilotAuthStatus { status ->
            when (status) {
                is CopilotAuthStatus.Ready -> {
                    // Only a Ready status updates the user; every other status keeps the last
                    // known user instead of clearing it.
                    this.currentUser = status.user
                }
                else -> {
                    // ignore other states
                }
            }
        }

        subscribeToCopilotPolicyChanges(this)
    }

    companion object {
        fun getInstance(): CopilotPluginService = service<CopilotPluginService>()
        fun getInstance(project: Project) = project.service<CopilotPluginService>()

        fun getCoroutineScope(): CoroutineScope = getInstance().coroutineScope
        /**
         * Returns null for a disposed project, so callers must handle the missing scope rather
         * than look up the service.
         */
        fun getCoroutineScope(project: Project): CoroutineScope? = if (project.isDisposed) null else getInstance(project).coroutineScope

        /**
         * Registered disposables are disposed together with this service.
         */
        fun register(disposable: Disposable) = Disposer.register(getInstance(), disposable)
        fun register(project: Project, disposable: Disposable) = Disposer.register(getInstance(project), disposable)

    }
}
