package com.github.cyvotia.git

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import git4idea.config.GitConfigUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Service for fetching git repository metadata such as the current user.
 */
@Service
class GitMetadataService(private val project: Project) {
    private val log: Logger = GitHubLogger(GitMetadataService::class.java)

    companion object {
        fun getInstance(project: Project): GitMetadataService = project.service()
    }

    /**
     * Fetches the current git user's name from the git config of the first VCS root.
     *
     * @return The git user name, or null if not configured or not in a git repository
     */
    suspend fun getCurrentUser(): String? = withContext(Dispatchers.IO) {
        // Reads VCS roots under a read action and uses only the first, so other roots in
        // multi-root projects are ignored.
        val root = readAction {
            val vcsManager = ProjectLevelVcsManager.getInstance(project)
            vcsManager.allVcsRoots.firstOrNull()?.path
        } ?: run {
            log.warn("No VCS root found")
            // Returns null from the whole function, not just this block.
            return@withContext null
        }

        try {
            // Runs after the read action ends, so no read lock is held during the config lookup.
            val userName = GitConfigUtil.getValue(project, root, "user.name")

            // A blank name counts as unset.
            if (userName.isNullOrBlank()) {
                log.warn("Git user name not configured in local config")
                null
            } else {
                log.info("Current git user: $userName")
                userName
            }
        } catch (e: Exception) {
            // Failures become null instead of propagating.
            log.warn("Failed to get git user: ${e.message}", e)
            null
        }
    }
}
