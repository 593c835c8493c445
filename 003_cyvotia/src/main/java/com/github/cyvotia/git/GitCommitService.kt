/*
 * Builds a commit message from the pending diffs and recent commit subject lines, and turns every
 * outcome into a CommitMessageResult. generateCommitMessage first gets diffs from GitDiffService,
 * then calls getRecentCommitMessages, then sends the generate command to the conversation client.
 * Each failure maps to a bundle message key rather than an exception. The diff and metadata
 * services are looked up through the project on each access, while the logger and client are
 * created once per service instance.
 */
package com.github.cyvotia.git

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.GitCommitGenerateCommand
import com.github.cyvotia.platform.utils.isSuccess
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.project
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.vcs.LocalFilePath
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.VcsException
import com.intellij.vcs.commit.AbstractCommitWorkflowHandler
import kotlinx.coroutines.runBlocking

@Service
class GitCommitService {
    private val log: Logger = GitHubLogger(GitCommitService::class.java)
    private val conversationClient = CopilotAgentConversationClient()
    private val gitDiffService: GitDiffService
        get() = GitDiffService.getInstance(project)
    private val gitMetadataService: GitMetadataService
        get() = GitMetadataService.getInstance(project)

    /**
     * Blocks its caller through runBlocking and blockingGet, and GitCommitGenerateAction calls it
     * from a pooled thread; a null handler is passed straight on to getChanges.
     */
    fun generateCommitMessage(
        workflowHandler: AbstractCommitWorkflowHandler<*, *>? = null
    ): CommitMessageResult = runBlocking {
        // Early returns yield an Error holding a bundle key that the action resolves with
        // CopilotBundle.get; any exception becomes the generic error key.
        return@runBlocking try {
            // Get IDE diffs for commit message generation
            val ideDiffs = when (val result = gitDiffService.getChanges(workflowHandler)) {
                is DiffResult.Success -> result
                is DiffResult.NoChanges -> {
                    log.info("No changes available to generate commit message")
                    return@runBlocking CommitMessageResult.Error("copilot.git.commit.generate.error.no.changes")
                }
                is DiffResult.AllChangesOmitted -> {
                    log.info("All changes were omitted due to size limits")
                    return@runBlocking CommitMessageResult.Error("copilot.git.commit.generate.error.changes.too.large")
                }
            }

            // Get recent commit messages for style guidance
            val recentCommitMessages = getRecentCommitMessages()

            // Create and execute the command
            val command = GitCommitGenerateCommand(
                diffs = ideDiffs.diffs,
                userMessages = recentCommitMessages.user,
                repositoryMessages = recentCommitMessages.repository
            )

            val promise = conversationClient.generateGitCommit(command)
            // Waits at most 15000 for the reply; a null result or an unsuccessful promise both
            // give the generic error key.
            val result = promise.blockingGet(15000)

            if (!promise.isSuccess() || result == null) {
                log.warn("Failed to generate commit message: No response or unsuccessful")
                return@runBlocking CommitMessageResult.Error("copilot.git.commit.generate.error")
            }

            CommitMessageResult.Success(result.commitMessage.trim())
        } catch (e: Exception) {
            log.warn("Error while generating commit message", e)
            CommitMessageResult.Error("copilot.git.commit.generate.error")
        }
    }

    /**
     * Only the first VCS root is consulted; with no root, history provider, session or revision
     * list, both lists are empty and generation proceeds without style examples.
     */
    private fun getRecentCommitMessages(): RecentCommitMessages {
        val vcsManager = ProjectLevelVcsManager.getInstance(project)
        val vcs = vcsManager.allVcsRoots.firstOrNull()?.vcs ?: return RecentCommitMessages(emptyList(), emptyList())
        val currentUser = gitMetadataService.getCurrentUser()

        return try {
            val historyProvider = vcs.vcsHistoryProvider ?: return RecentCommitMessages(emptyList(), emptyList())

            // Use the repository root rather than a specific file
            val rootPath = vcsManager.allVcsRoots.firstOrNull()?.path ?: return RecentCommitMessages(emptyList(), emptyList())
            val path = LocalFilePath(rootPath.path, true) // true for directory

            var result = RecentCommitMessages(emptyList(), emptyList())
            // get() waits for the pooled task, so result is read only after the task has written
            // it; non-VcsException failures come back through get() and reach
            // generateCommitMessage's catch.
            ApplicationManager.getApplication().executeOnPooledThread {
                try {
                    val session = historyProvider.createSessionFor(path) ?: return@executeOnPooledThread
                    val commits = session.revisionList ?: return@executeOnPooledThread

                    // Keeps the first non-blank line of each of the first five revisions, e.g.
                    // "\n\nFix parser\nDetails" gives "Fix parser"; messageless revisions are
                    // skipped.
                    val repositoryMessages = commits.take(5).mapNotNull { commit ->
                        commit.commitMessage?.lineSequence()?.firstOrNull { it.isNotBlank() }
                    }

                    val userMessages = if (currentUser != null) {
                        // The lazy sequence stops after five revisions whose author equals the
                        // current user, so it may scan past the first five revisions.
                        commits.asSequence()
                            .filter { it.author == currentUser }
                            .take(5)
                            .mapNotNull { commit ->
                                commit.commitMessage?.lineSequence()?.firstOrNull { it.isNotBlank() }
                            }
                            .toList()
                    } else {
                        emptyList()
                    }

                    result = RecentCommitMessages(repositoryMessages, userMessages)
                } catch (e: VcsException) {
                    log.warn("Failed to get recent commit messages", e)
                }
            }.get()
            result
        } catch (e: VcsException) {
            log.warn("Failed to get recent commit messages", e)
            RecentCommitMessages(emptyList(), emptyList())
        }
    }
}
