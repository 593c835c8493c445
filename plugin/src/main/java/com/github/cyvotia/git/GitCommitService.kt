/*
 * Generates a commit message for the changes captured in the commit dialog. The included changes
 * are read as diffs, and the method stops early when there are none or when all were left out for
 * size. It then collects short subject lines from recent history, both repository-wide and by the
 * current user, and sends them with the diffs and the workspace folder URI to the conversation
 * client. It waits up to 15 seconds for a reply. Every failure becomes an Error that carries a
 * message key rather than text.
 */
package com.github.cyvotia.git

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.GitCommitGenerateCommand
import com.github.cyvotia.lang.agent.lsp.AgentWorkspaceFolders
import com.github.cyvotia.lang.agent.rpc.JsonRpcErrorException
import com.github.cyvotia.platform.utils.ProjectUtils
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.project
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.vcs.LocalFilePath
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.VcsException
import com.intellij.util.io.await
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Service for generating commit messages using GitHub Copilot.
 */
@Service
class GitCommitService {
    private val log: Logger = GitHubLogger(GitCommitService::class.java)
    private val conversationClient = CopilotAgentConversationClient()
    /**
     * Resolved through the shared project on every access, so nothing is cached per service
     * instance.
     */
    private val gitDiffService: GitDiffService
        get() = GitDiffService.getInstance(project)
    private val gitMetadataService: GitMetadataService
        get() = GitMetadataService.getInstance(project)

    /**
     * Generates a commit message for the currently selected changes.
     *
     * @param capturedData the captured commit data
     * @return CommitMessageResult indicating success or failure
     */
    suspend fun generateCommitMessage(capturedData: CapturedCommitData): CommitMessageResult = withContext(Dispatchers.IO) {
        val diffResult = try {
            // Reading the changes needs a read action. A VcsException here ends generation with
            // the generic error key.
            readAction { gitDiffService.getChanges(capturedData) }
        } catch (e: VcsException) {
            log.warn("Failed to read the included changes", e)
            return@withContext CommitMessageResult.Error("copilot.git.commit.generate.error")
        }
        // Only Success falls through, because the other branches return. That is why
        // diffResult.diffs can be used below.
        when (diffResult) {
            is DiffResult.NoChanges -> {
                log.info("No changes available to generate commit message")
                return@withContext CommitMessageResult.Error("copilot.git.commit.generate.error.no.changes")
            }

            is DiffResult.AllChangesOmitted -> {
                log.info("All changes were omitted due to size limits")
                return@withContext CommitMessageResult.Error("copilot.git.commit.generate.error.changes.too.large")
            }

            is DiffResult.Success -> {
                // Continue with generation
            }
        }

        try {
            // A failure here other than VcsException is not handled in that method, so it reaches
            // the generic catch below.
            val commitMessages = getRecentCommitMessages()

            val command = GitCommitGenerateCommand(
                diffResult.diffs,
                commitMessages.user,
                commitMessages.repository,
                AgentWorkspaceFolders.asWorkspaceFolder(ProjectUtils.getBestProject())?.uri?.uri
            )

            val promise = conversationClient.generateGitCommit(command)
            // The timeout is 15,000 ms. If the promise has not completed by then, result is null
            // and the generic error is returned.
            val result = withTimeoutOrNull(15_000) { promise.await() }

            if (result != null) {
                CommitMessageResult.Success(result.commitMessage.trim())
            } else {
                log.warn("Failed to generate commit message: No response or unsuccessful")
                CommitMessageResult.Error("copilot.git.commit.generate.error")
            }
        } catch (e: JsonRpcErrorException) {
            log.warn("JsonRpcErrorException during commit message generation", e)
            // Error code 1000 is treated as the user not being signed in and gets its own message
            // key. Every other code gets the generic key.
            if (e.code == 1000) {
                log.info("User not authenticated (error code 1000)")
                CommitMessageResult.Error("openCopilot.notAuthenticatedError")
            } else {
                log.warn("JsonRpc error with code ${e.code}: ${e.message}")
                CommitMessageResult.Error("copilot.git.commit.generate.error")
            }
        } catch (e: Exception) {
            log.warn("Unexpected error during commit message generation", e)
            CommitMessageResult.Error("copilot.git.commit.generate.error")
        }
    }

    /**
     * Only the first VCS root is used. Returns two empty lists whenever there is no VCS, no
     * history provider, no root, no session or no revision list.
     */
    private suspend fun getRecentCommitMessages(): RecentCommitMessages {
        // allVcsRoots is read twice inside one read action, so both reads see the same root.
        val (vcs, historyProvider, rootPath) = readAction {
            val vcsManager = ProjectLevelVcsManager.getInstance(project)
            val vcs = vcsManager.allVcsRoots.firstOrNull()?.vcs
            val historyProvider = vcs?.vcsHistoryProvider
            val rootPath = vcsManager.allVcsRoots.firstOrNull()?.let { LocalFilePath(it.path.path, true) }
            Triple(vcs, historyProvider, rootPath)
        }
        if (vcs == null || historyProvider == null || rootPath == null) {
            return RecentCommitMessages(emptyList(), emptyList())
        }

        val currentUser = gitMetadataService.getCurrentUser()

        try {
            val session = historyProvider.createSessionFor(rootPath) ?: return RecentCommitMessages(emptyList(), emptyList())
            val revisions = readAction { session.revisionList } ?: return RecentCommitMessages(emptyList(), emptyList())

            // Takes the first five revisions in list order and keeps the first non-blank line of
            // each message. For example, "\n  \nFix build\nDetails" becomes "Fix build". Messages
            // that are null or entirely blank are dropped, so fewer than five may remain.
            val repoMessages = revisions
                .take(5)
                .mapNotNull { revision ->
                    revision.commitMessage?.lineSequence()?.firstOrNull { it.isNotBlank() }
                }

            // Scans the sequence lazily until five revisions whose author equals the current user
            // are found. With no known user, this list stays empty.
            val userMessages = if (currentUser != null) {
                revisions.asSequence()
                    .filter { revision -> revision.author == currentUser }
                    .take(5)
                    .mapNotNull { revision ->
                        revision.commitMessage?.lineSequence()?.firstOrNull { it.isNotBlank() }
                    }
                    .toList()
            } else {
                emptyList()
            }

            return RecentCommitMessages(repoMessages, userMessages)
        } catch (e: VcsException) {
            log.warn("Failed to get recent commit messages", e)
            return RecentCommitMessages(emptyList(), emptyList())
        }
    }
}
