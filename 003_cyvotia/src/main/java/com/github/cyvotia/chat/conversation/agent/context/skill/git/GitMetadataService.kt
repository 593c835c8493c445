/*
 * Collects the git state of the project's directory inside a read action: the directory URI, the
 * current branch with its tracked remote, and the remotes that have a URL. getMetadata drives the
 * flow. It resolves the repository, directory and URI, returns null as soon as any of them is
 * missing, and then fills GitHead and the remote list through the private extension helpers. If
 * the git4idea classes are absent, the resulting NoClassDefFoundError becomes a null result
 * instead of propagating.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.git

import com.github.cyvotia.platform.utils.getDir
import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.platform.utils.runReadAction
import com.intellij.openapi.project.Project

import git4idea.GitLocalBranch
import git4idea.GitRemoteBranch
import git4idea.branch.GitBranchUtil
import git4idea.repo.GitRepository

private val log: Logger = GitHubLogger(GitMetadataService::class.java)

/**
 * A service that retrieves metadata about a git repository and the current branch.
 */
fun GitMetadataService(): GitMetadataService = object : GitMetadataService {

	/**
	 * get metadata for the current project and current directory.
	 *
	 * @return metadata for the current project as [GitMetadata].
	 */
	override fun getMetadata(): GitMetadata? = runReadAction {
		val currentProject = project
		try {
			val gitRepo = getGitRepo(currentProject) ?: return@runReadAction null
			val dir = getDir(currentProject) ?: return@runReadAction null
			val path = getUri(dir) ?: return@runReadAction null
			GitMetadata(
				path = path,
				head = gitRepo.getHead(),
				remotes = gitRepo.remotes()
			)
		} catch (e: NoClassDefFoundError) {
			log.debug("Git4Idea plugin not found:\n${e.stackTraceToString()}") // log the exception and swallow it
			null
		}
	}

	private fun getGitRepo(project: Project) =
		GitBranchUtil.guessWidgetRepository(project, getDir(project))

	private fun GitRepository.getHead(): GitHead? {
		// When the repository reports no current branch, only head is null; the rest of the
		// metadata is still built.
		val currentBranch: GitLocalBranch = currentBranch ?: return null
		return GitHead(
			name = currentBranch.name,
			remote = currentBranch.findTrackedBranch(this)?.toGitRemote()
		)
	}

	// Remotes without a URL are dropped. If none remain, the result is null rather than an empty
	// list, so a repository with no remotes gives remotes = null.
	private fun GitRepository.remotes(): List<GitRemote>? = buildList {
		remotes.forEach {
			it.firstUrl?.let { url ->
				add(GitRemote(it.name, url))
			}
		}
	}.ifEmpty { null }

	private fun GitRemoteBranch.toGitRemote(): GitRemote? {
		// Only the remote's first URL is used, and any further URLs are ignored.
		val firstUrl = remote.firstUrl ?: return null
		return GitRemote(
			name = remote.name,
			url = firstUrl,
		)
	}
}
