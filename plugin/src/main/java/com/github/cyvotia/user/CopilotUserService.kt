/*
 * Gets the signed-in GitHub user from the agent's status and caches the last non-blank name in
 * cachedUser, which later calls reuse unless forceRefresh is set. A missing service, a failed cast
 * or any other exception gives an empty GitHubUser.
 */
package com.github.cyvotia.user

import com.github.cyvotia.chat.message.GitHubUser
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.AgentGitHubService
import com.intellij.openapi.application.ApplicationManager

class CopilotUserService : UserService {
    private var cachedUser: GitHubUser? = null

    override fun getUser(forceRefresh: Boolean): GitHubUser =
        try {
            cachedUser?.takeIf { !forceRefresh } ?: (ApplicationManager.getApplication().getService(GitHubService::class.java)
                ?: throw RuntimeException("Cannot find service " + GitHubService::class.java.name + " (classloader: " + GitHubService::class.java.classLoader)).let { service ->
                (service as AgentGitHubService).getStatus()?.let {
                    if (!it.user.isNullOrBlank()) {
                        GitHubUser(it.user!!).also { user ->
                            cachedUser = user
                        }
                    } else {
                        // A blank name or a null status gives an empty GitHubUser that is not
                        // cached, so the next call queries the service again.
                        null
                    }
                } ?: GitHubUser()
            }
        } catch (e: Exception) {
            GitHubUser()
        }
}
