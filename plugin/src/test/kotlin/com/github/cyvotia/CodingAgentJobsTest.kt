/*
 * Covers the coding agent jobs tool window and delegation from the chat. Both tests turn on the
 * coding agent setting and give their project folder a .git/config whose origin remote names the
 * repository. They then open the project, wait for the agent and its feature flags, and read the
 * jobs tree through rows. The first test seeds a jobs file with three pull requests, one in
 * another repository, checks the listed rows, expands a job to show its files, and cancels it from
 * the context menu. The second delegates a chat prompt through a confirmation dialog, checks the
 * started message and the new job, then reopens the project and expects the message restored in
 * the chat.
 */
package com.github.cyvotia

import com.github.cyvotia.github.codingAgent.toolWindow.GitHubCodingAgentJobsToolWindowFactory
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.idea.IdeHost
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.treeStructure.Tree
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Window
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.text.JTextComponent

/**
 * The coding agent jobs tool window lists the project's jobs from the agent with their status and changed files, and cancels a job;
 * a task delegated from the chat becomes a job, and its message comes back when the project is opened again.
 */
@org.junit.jupiter.api.Order(40)
class CodingAgentJobsTest {
    @Test
    fun `the jobs tool window shows the project's jobs with their status`() {
        // Only the first two pull requests belong to the repository the project's remote names;
        // the third, with ERROR status, is expected to be left out of the tree, and only the first
        // lists changed files.
        val jobs = """{"pullRequests": [
            {"id": "PR_1", "number": 12, "title": "Add login form", "htmlUrl": "https://github.com/octo/demo/pull/12",
             "repository": {"owner": {"login": "octo"}, "name": "demo"}, "copilotWorkStatus": "IN_PROGRESS",
             "files": [{"filename": "src/Login.kt", "status": "added"}]},
            {"id": "PR_2", "number": 13, "title": "Fix typo", "htmlUrl": "https://github.com/octo/demo/pull/13", "draft": true,
             "repository": {"owner": {"login": "octo"}, "name": "demo"}, "copilotWorkStatus": "DONE"},
            {"id": "PR_3", "number": 7, "title": "Elsewhere", "htmlUrl": "https://github.com/other/repo/pull/7",
             "repository": {"owner": {"login": "other"}, "name": "repo"}, "copilotWorkStatus": "ERROR"}]}"""
        Files.writeString(Files.createDirectories(TestHost.boot().resolve("agent")).resolve("coding-agent-jobs.json"), jobs)
        // Created under TestHost.home with the same name the project is opened by below, with the
        // origin remote written into its git config.
        val dir = Files.createDirectories(TestHost.home.resolve("coding-agent-jobs"))
        Files.writeString(Files.createDirectories(dir.resolve(".git")).resolve("config"),
            "[remote \"origin\"]\n\turl = https://github.com/octo/demo.git\n")
        // The setting is turned on before the project opens.
        CopilotApplicationSettings.settings().setEnableCodingAgent(true)

        val project = TestHost.openProject("coding-agent-jobs", showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            TestHost.waitFor("the agent's feature flags") { FeatureFlagManager.getFeatureFlags() != null }
            val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(GitHubCodingAgentJobsToolWindowFactory.ID)!!
            TestHost.waitFor("the jobs tool window to be available") { TestHost.onEdt { toolWindow.isAvailable } }
            TestHost.onEdt { toolWindow.show() }

            val tree = TestHost.onEdt { TestHost.components(toolWindow.component).filterIsInstance<Tree>().single() }
            TestHost.waitFor("the jobs") { rows(tree).firstOrNull()?.startsWith("#12") == true }
            // Each row reads "#number title (owner/name) - status", with a [Draft] prefix on the
            // draft; IN_PROGRESS and DONE show as "In progress" and "Done".
            assertEquals(listOf("#12 Add login form (octo/demo) - In progress", "[Draft] #13 Fix typo (octo/demo) - Done"), rows(tree))

            TestHost.onEdt { tree.expandRow(0) }
            // Expanding row 0 inserts its changed file as row 1, so the #13 job moves down to row
            // 2.
            TestHost.waitFor("the changed files") { rows(tree).getOrNull(1) == "src/Login.kt (added)" }

            TestHost.onEdt {
                val row = tree.getRowBounds(0)
                // A right-button press flagged as a popup trigger inside row 0 opens that row's
                // context menu; the single showing Cancel Job item is then clicked within the same
                // EDT block.
                tree.dispatchEvent(MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3))
                Window.getWindows().flatMap { TestHost.components(it) }.filterIsInstance<JMenuItem>()
                    .single { it.isShowing && it.text == "Cancel Job" }.doClick()
            }
            TestHost.waitFor("the cancel notification") {
                NotificationsManagerImpl.all.any { it.content == "Successfully canceled job for PR #12: Add login form" }
            }
            // After cancelling, the job stays in the tree but its status reads Error.
            TestHost.waitFor("the cancelled job") { rows(tree).firstOrNull() == "#12 Add login form (octo/demo) - Error" }
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }

    @Test
    fun `a task delegated to the coding agent shows its message in the chat and its job in the jobs window`() {
        val dir = Files.createDirectories(TestHost.boot().resolve("coding-agent-delegate"))
        // This project folder sits under the boot folder, and its origin uses the SSH form of the
        // remote; the job's owner/name is expected to come from it.
        Files.writeString(Files.createDirectories(dir.resolve(".git")).resolve("config"), "[remote \"origin\"]\n\turl = git@github.com:octo/delegated.git\n")
        CopilotApplicationSettings.settings().setEnableCodingAgent(true)
        var project = TestHost.openProject("coding-agent-delegate", showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            TestHost.waitFor("the agent's feature flags") { FeatureFlagManager.getFeatureFlags() != null }
            val (window, input) = TestHost.openChatWindow(project)
            fun delegate() = TestHost.onEdt { TestHost.components(window.component).filterIsInstance<ActionButton>().firstOrNull { it.isShowing && it.presentation.description == "Delegate to Coding Agent" } }
            TestHost.waitFor("the Delegate to Coding Agent button") { delegate() != null }
            TestHost.onEdt { input.text = "Add a logout button" }
            // The click is posted with invokeLater rather than run through onEdt, because it opens
            // a modal dialog that would hold a blocking EDT call until closed; waitForDialog then
            // finds that dialog.
            javax.swing.SwingUtilities.invokeLater { delegate()!!.click() }
            val confirm = TestHost.waitForDialog("Delegate to Coding Agent")
            // For the same reason, Continue is clicked in a later EDT task, so this thread is not
            // held while the dialog closes.
            javax.swing.SwingUtilities.invokeLater { TestHost.components(confirm).filterIsInstance<javax.swing.AbstractButton>().first { it.text == "Continue" }.doClick() }
            TestHost.waitFor("the coding agent's message in the chat") {
                TestHost.onEdt { TestHost.components(window.component).filterIsInstance<JLabel>().any { it.isShowing && it.text == "Coding agent started pull request #1" } }
            }

            val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(GitHubCodingAgentJobsToolWindowFactory.ID)!!
            TestHost.onEdt { toolWindow.show() }
            val tree = TestHost.onEdt { TestHost.components(toolWindow.component).filterIsInstance<Tree>().single() }
            // The delegated job must be the only row: a draft numbered 1, titled with the prompt
            // text, still in progress.
            TestHost.waitFor("the delegated job") { rows(tree) == listOf("[Draft] #1 Add a logout button (octo/delegated) - In progress") }

            IdeHost.closeProject(project)
            // The variable is reassigned so the finally block signs out from and closes the
            // reopened project.
            project = TestHost.openProject("coding-agent-delegate", showWindow = true)
            val restored = TestHost.openChatWindow(project).first
            TestHost.waitFor("the coding agent's message after the project is opened again") {
                // After the reopen, the message is looked for in a showing text component, rather
                // than the JLabel checked before.
                TestHost.onEdt { TestHost.components(restored.component).any { it is JTextComponent && it.isShowing && it.document.getText(0, it.document.length).contains("Coding agent started pull request #1") } }
            }
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }

    /**
     * Each row is rendered unselected, collapsed and unfocused, and the renderer's component is
     * cast to JLabel, so a renderer returning any other component type makes the call throw.
     */
    private fun rows(tree: Tree): List<String> = TestHost.onEdt {
        (0 until tree.rowCount).map { row ->
            val value = tree.getPathForRow(row).lastPathComponent
            (tree.cellRenderer.getTreeCellRendererComponent(tree, value, false, false, false, row, false) as JLabel).text
        }
    }
}
