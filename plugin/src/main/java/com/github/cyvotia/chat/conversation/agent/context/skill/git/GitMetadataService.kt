/*
 * Collects Git metadata for the project, namely its directory URI, the current branch with its
 * tracked remote, and the remotes, through the git4idea API inside a read action. getMetadata
 * finds the repository and then builds GitMetadata from the private helpers. A missing repository
 * or project directory yields null, and so does a NoClassDefFoundError from absent git4idea
 * classes, which is logged at debug level.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.git

import com.github.cyvotia.platform.utils.dir
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.platform.utils.runReadAction
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.project.Project
import git4idea.GitRemoteBranch
import git4idea.branch.GitBranchUtil
import git4idea.repo.GitRepository

private val log: Logger = GitHubLogger(GitMetadataService::class.java)

internal interface GitMetadataService {
    fun getMetadata(): GitMetadata?
}

internal fun GitMetadataService() = object : GitMetadataService {
    override fun getMetadata(): GitMetadata? = runReadAction {
        val currentProject = project
        try {
            val repo = currentProject.getGitRepo() ?: return@runReadAction null
            GitMetadata(
                repoUri = currentProject.dir?.uri ?: return@runReadAction null,
                head = repo.getHead(),
                remotes = repo.remotes()
            )
        } catch (err: NoClassDefFoundError) {
            log.debug("Git4Idea plugin not found:\n${err.stackTraceToString()}")
            null
        }
    }

    /** Pull current Git repository. */
    private fun Project.getGitRepo(): GitRepository? {
        return GitBranchUtil.guessWidgetRepository(this, dir)
    }

    /** Pull HEAD branch info from Git repository. */
    private fun GitRepository.getHead(): GitHead? {
        // Null when there is no current branch; the remote stays null if the branch tracks nothing
        // or its remote has no URL.
        return currentBranch?.let {
            val remoteBranch = it.findTrackedBranch(this)
            GitHead(
                name = it.name,
                remote = remoteBranch?.toGitRemote()
            )
        }
    }

    /** Pull remotes info from Git repository. */
    private fun GitRepository.remotes(): List<GitRemote>? {
        val gitRemotes = buildList {
            remotes.forEach {
                val firstUrl = it.firstUrl
                // Remotes with no URL are skipped, so two remotes where one lacks a URL give a
                // one-item list.
                if (firstUrl != null) {
                    add(GitRemote(it.name, firstUrl))
                }
            }
        }
        // An empty list becomes null, so callers never get an empty list.
        return gitRemotes.ifEmpty { null }
    }

    private fun GitRemoteBranch.toGitRemote(): GitRemote? {
        // The early return makes the whole function return null rather than a remote without a
        // URL.
        return GitRemote(
            name = remote.name,
            url = remote.firstUrl ?: return null
        )
    }
}
