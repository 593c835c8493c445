package com.github.cyvotia

import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.ui.CommitMessage
import com.intellij.vcs.commit.AbstractCommitWorkflowHandler
import com.intellij.vcs.commit.CommitWorkflowUi
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

/** Git commit message: the commit message toolbar's action writes the agent's message for the included changes. */
@org.junit.jupiter.api.Order(31)
class CommitMessageTest {
    @Test
    fun `generating a commit message fills the commit message field from the included changes`() = withChanges("commit-message") { project, message ->
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            generate(project, message)

            TestHost.waitFor("the generated message") { TestHost.onEdt { message.commitMessage }.orEmpty().isNotEmpty() }
            assertEquals("feat: update 2 files\n\n- Main.java: +1 -0\n- NOTES.md: +1 -0", TestHost.onEdt { message.commitMessage })
            TestHost.waitFor("the success notification") { NotificationsManagerImpl.all.any { it.content == "The commit message was generated." } }
        } finally {
            if (signedIn) TestHost.signOut(project)
        }
    }

    @Test
    fun `signed out, the field stays empty and the sign-in error is shown`() = withChanges("commit-message-signed-out") { project, message ->
        if (GitHubService.getInstance().isSignedIn) TestHost.signOut(project)
        fun errors() = NotificationsManagerImpl.all.count { it.content == "You are not signed in. Sign in to use the assistant." }
        val before = errors()

        generate(project, message)

        TestHost.waitFor("the sign-in error") { errors() > before }
        assertEquals("", TestHost.onEdt { message.commitMessage })
    }

    /** A git repository with one commit, then a changed and a new file; [block] gets an empty commit message field. */
    private fun withChanges(name: String, block: (Project, CommitMessage) -> Unit) {
        val project = TestHost.openProject(name, showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        try {
            val dir = Path.of(project.basePath!!)
            Files.writeString(dir.resolve("Main.java"), "class Main {\n    void run() {\n    }\n}\n")
            git(dir, "init", "-q")
            git(dir, "add", ".")
            git(dir, "-c", "user.name=t", "-c", "user.email=t@example.com", "commit", "-q", "-m", "feat: first")
            Files.writeString(dir.resolve("Main.java"), "class Main {\n    void run() {\n        System.out.println(\"running\");\n    }\n}\n")
            Files.writeString(dir.resolve("NOTES.md"), "# Notes\n")
            block(project, TestHost.onEdt { CommitMessage(project) })
        } finally {
            IdeHost.closeProject(project)
        }
    }

    /** Clicks the action in the commit message toolbar, with the dialog's included changes and message field. */
    private fun generate(project: Project, message: CommitMessage) {
        val changes = ChangeListManager.getInstance(project)
        val handler = object : AbstractCommitWorkflowHandler<Any, CommitWorkflowUi>() {
            override val workflow = Any()
            override val ui = object : CommitWorkflowUi {
                override val includedChanges: List<Change> = changes.allChanges.toList()
                override val includedUnversionedFiles: List<FilePath> = changes.unversionedFilesPaths
            }
        }
        val action = IdeHost.actionsOfGroup("Vcs.MessageActionGroup")
            .first { ActionManager.getInstance().getId(it) == "copilot.git.commit.generate" }
        IdeHost.performAction(action, IdeHost.dataContext(project,
            VcsDataKeys.COMMIT_WORKFLOW_HANDLER to handler, VcsDataKeys.COMMIT_MESSAGE_CONTROL to message))
    }

    private fun git(dir: Path, vararg args: String) {
        val process = ProcessBuilder(listOf("git") + args).directory(dir.toFile()).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "git ${args.joinToString(" ")} failed: $output" }
    }
}
