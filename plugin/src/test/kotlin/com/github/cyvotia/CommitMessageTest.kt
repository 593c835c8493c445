/*
 * Runs the IDE's commit dialog end to end against a fresh git repository in the project's
 * directory, once signed in and once signed out. withCommitDialog builds the repository, sets the
 * sign-in state, opens VCS > Commit… and hands the dialog to each test. Its finally block undoes
 * its own sign-in and closes the project. The tests click the toolbar action through generate and
 * the dialog's buttons through pressButton, and git reads back through the command-line tool what
 * the dialog committed.
 */
package com.github.cyvotia

import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.ui.CommitMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JDialog

/** Git commit message: in VCS > Commit…, the message toolbar's button writes the agent's message for the included changes; Commit commits them. */
@org.junit.jupiter.api.Order(31)
class CommitMessageTest {
    @Test
    fun `the commit dialog's generate button fills the message from the included changes, and Commit commits them`() = withCommitDialog("commit-message", signedIn = true) { project, dialog ->
        generate(dialog)

        // The CommitMessage component is found once, but its text is read again in each later EDT
        // call, because the message only arrives after the click returns.
        val message = TestHost.onEdt { TestHost.components(dialog).filterIsInstance<CommitMessage>().first() }
        TestHost.waitFor("the generated message") { TestHost.onEdt { message.commitMessage }.orEmpty().isNotEmpty() }
        // Main.java went from four lines to five with one println line added, and NOTES.md is new
        // with one line. Both therefore read +1 -0, and the summary counts 2 files.
        assertEquals("feat: update 2 files\n\n- Main.java: +1 -0\n- NOTES.md: +1 -0", TestHost.onEdt { message.commitMessage })
        TestHost.waitFor("the success notification") { NotificationsManagerImpl.all.any { it.content == "The commit message was generated." } }

        pressButton(dialog, "Commit")
        val dir = Path.of(project.basePath!!)
        // The last commit's body must equal the generated text, which shows that Commit used the
        // field's contents; trim drops the trailing newline that git log prints.
        assertEquals("feat: update 2 files\n\n- Main.java: +1 -0\n- NOTES.md: +1 -0", git(dir, "log", "-1", "--format=%B").trim())
        // An empty porcelain status means both the modified Main.java and the new NOTES.md went
        // into the commit.
        assertEquals("", git(dir, "status", "--porcelain"))
    }

    @Test
    fun `signed out, the field stays empty and the sign-in error is shown`() = withCommitDialog("commit-message-signed-out", signedIn = false) { _, dialog ->
        fun errors() = NotificationsManagerImpl.all.count { it.content == "You are not signed in. Sign in to use the assistant." }
        // The count is taken before the click so that an error notification left by an earlier
        // test can't satisfy the wait; only a new one can.
        val before = errors()

        generate(dialog)

        TestHost.waitFor("the sign-in error") { errors() > before }
        // The CommitMessage field must still be empty after the error.
        assertEquals("", TestHost.onEdt { TestHost.components(dialog).filterIsInstance<CommitMessage>().first().commitMessage })
        // Pressing Cancel closes the dialog, and pressButton waits for that, before
        // withCommitDialog closes the project.
        pressButton(dialog, "Cancel")
    }

    /** A git repository with one commit, then a changed and a new file; [block] gets the commit dialog opened from VCS > Commit…, signed in or out. */
    private fun withCommitDialog(name: String, signedIn: Boolean, block: (Project, JDialog) -> Unit) {
        val project = TestHost.openProject(name, showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        // signedInHere is true only when this call signed in. For the signed-out case any existing
        // session is ended and the result is false, so the finally block never signs out a session
        // it did not start.
        val signedInHere = if (signedIn) TestHost.signInIfNeeded(project) else false.also {
            if (GitHubService.getInstance().isSignedIn) TestHost.signOut(project)
        }
        try {
            val dir = Path.of(project.basePath!!)
            // Main.java is written before git init so the first commit holds its original
            // four-line version.
            Files.writeString(dir.resolve("Main.java"), "class Main {\n    void run() {\n    }\n}\n")
            git(dir, "init", "-q")
            git(dir, "add", ".")
            // A local user name and email let the commit succeed even where git has no global
            // identity set.
            git(dir, "config", "user.name", "t")
            git(dir, "config", "user.email", "t@example.com")
            git(dir, "commit", "-q", "-m", "feat: first")
            // After the first commit, Main.java gains one line and NOTES.md is created untracked,
            // giving the two changes the generated message describes.
            Files.writeString(dir.resolve("Main.java"), "class Main {\n    void run() {\n        System.out.println(\"running\");\n    }\n}\n")
            Files.writeString(dir.resolve("NOTES.md"), "# Notes\n")
            TestHost.chooseMenuItem(TestHost.mainMenu(project, "VCS"), "Commit…")
            block(project, TestHost.waitForDialog("Commit Changes"))
        } finally {
            if (signedInHere) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }

    /** Clicks the generate button in the commit message toolbar. */
    private fun generate(dialog: JDialog) {
        // The button is matched by identity against the registered action instance, so the lookup
        // depends on the toolbar holding that same object.
        val action = ActionManager.getInstance().getAction("copilot.git.commit.generate")
        val button = TestHost.onEdt { TestHost.components(dialog).filterIsInstance<ActionButton>().first { it.getAction() === action } }
        TestHost.onEdt { button.click() }
    }

    private fun pressButton(dialog: JDialog, text: String) {
        // Takes the first AbstractButton whose text matches exactly; first throws if there is
        // none, which fails the test.
        val button = TestHost.onEdt { TestHost.components(dialog).filterIsInstance<AbstractButton>().first { it.text == text } }
        TestHost.onEdt { button.doClick() }
        // Returns only after the dialog stops showing, so the git checks that follow a Commit run
        // once the dialog is gone.
        TestHost.waitFor("the commit dialog to close") { TestHost.onEdt { !dialog.isShowing } }
    }

    private fun git(dir: Path, vararg args: String): String {
        // Errors go into the same stream as output, so a failure message carries git's own text;
        // the stream is read fully before waiting for the process to exit.
        val process = ProcessBuilder(listOf("git") + args).directory(dir.toFile()).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // Any nonzero exit fails with the full command and its output.
        check(process.waitFor() == 0) { "git ${args.joinToString(" ")} failed: $output" }
        return output
    }
}
