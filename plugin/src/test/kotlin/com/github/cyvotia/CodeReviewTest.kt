package com.github.cyvotia

import com.github.cyvotia.codeReview.InlineCodeReviewService
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.nio.file.Files
import java.nio.file.Path

/** Code review (from Alt+Enter, from the VCS menu) sends the code to the agent and shows its comments at the lines they are about. */
@org.junit.jupiter.api.Order(20)
class CodeReviewTest {
    @Test
    fun `reviewing a selection shows the agent's comments on the selected lines`() = withSignedInProject("review-selection") { project, dir ->
        val file = Files.writeString(dir.resolve("app.py"), "import os\n# TODO: read it from the environment\npassword = \"hunter2\"\nprint(password)\n")
        val editor: Editor = TestHost.openInEditor(project, file) {
            it.selectionModel.setSelection(it.document.getLineStartOffset(1), it.document.getLineEndOffset(2))
        }

        // Alt+Enter lists the review among the context actions once the file's inline chat status has arrived.
        val menu = TestHost.menuOffering("Review Selected Code") {
            TestHost.pressKey(editor.contentComponent, KeyEvent.VK_ENTER, InputEvent.ALT_DOWN_MASK)
            TestHost.shownMenu()
        }
        // Its first entry is selected: Down moves on to the review and Enter runs it.
        repeat(TestHost.menuTexts(menu).indexOf("Review Selected Code")) { TestHost.typeKey(KeyEvent.VK_DOWN) }
        TestHost.typeKey(KeyEvent.VK_ENTER)

        TestHost.waitFor("the review comments") { TestHost.onEdt { InlineCodeReviewService.shownComments(editor) }.isNotEmpty() }
        val comments = TestHost.onEdt { InlineCodeReviewService.shownComments(editor) }
        assertEquals(listOf(1 to "todo", 2 to "security"), comments.map { it.range.start.line to it.kind })
        TestHost.waitFor("the completed notification") { NotificationsManagerImpl.all.any { it.content == "Code review completed." } }
        // The progress balloon goes with the review.
        TestHost.waitFor("no progress balloon") {
            // The balloon is looked for as a JEditorPane in the frame's layered pane whose text
            // mentions generating the review; none may remain.
            TestHost.onEdt { TestHost.components(IdeHost.frame(project)!!.layeredPane).filterIsInstance<javax.swing.JEditorPane>().none { it.text.contains("Generating code review") } }
        }
    }

    @Test
    fun `reviewing the uncommitted changes comments only on the changed lines`() = withSignedInProject("review-changes") { project, dir ->
        val file = dir.resolve("Main.java")
        Files.writeString(file, "class Main {\n    // TODO: old note\n    void run() {\n    }\n}\n")
        git(dir, "init", "-q")
        git(dir, "add", ".")
        git(dir, "-c", "user.name=t", "-c", "user.email=t@example.com", "commit", "-q", "-m", "first")
        Files.writeString(file, "class Main {\n    // TODO: old note\n    void run() {\n        System.out.println(\"running\");\n    }\n}\n")
        // Refreshes the IDE's virtual file system so it picks up the edit written directly to
        // disk.
        LocalFileSystem.getInstance().refreshAndFindFileByPath(file.toString())

        TestHost.chooseMenuItem(TestHost.mainMenu(project, "VCS"), "Review Changes with the Assistant")

        var editor: Editor? = null
        // The test opens no editor itself, so the selected text editor is re-read on each check
        // until one exists and shows comments.
        TestHost.waitFor("the review comments") {
            editor = TestHost.onEdt { FileEditorManager.getInstance(project).selectedTextEditor }
            editor != null && TestHost.onEdt { InlineCodeReviewService.shownComments(editor!!) }.isNotEmpty()
        }
        val comments = TestHost.onEdt { InlineCodeReviewService.shownComments(editor!!) }
        assertEquals(listOf(3 to "maintainability"), comments.map { it.range.start.line to it.kind })
        // shown below the line it names, where the editor makes room for it, so it covers no code
        val box = TestHost.onEdt { editor!!.inlayModel.getBlockElementsInRange(0, editor!!.document.textLength).single().bounds!! }
        fun lineY(line: Int) = TestHost.onEdt { editor!!.logicalPositionToXY(com.intellij.openapi.editor.LogicalPosition(line, 0)).y }
        assertEquals(lineY(3) + TestHost.onEdt { editor!!.lineHeight }, box.y)
        assertTrue(box.height > 0 && box.y + box.height <= lineY(4))
        TestHost.waitFor("the result notification") {
            NotificationsManagerImpl.all.any { it.content == "Code changes review completed with 1 comments." }
        }
    }

    private fun withSignedInProject(name: String, block: (Project, Path) -> Unit) {
        val project = TestHost.openProject(name, showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        TestHost.waitFor("the agent's feature flags") { FeatureFlagManager.getFeatureFlags() != null }
        try {
            block(project, Path.of(project.basePath!!))
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }

    /**
     * Errors are merged into the output, which is read to the end before waitFor. A non-zero exit
     * fails with the command's arguments and that output.
     */
    private fun git(dir: Path, vararg args: String) {
        val process = ProcessBuilder(listOf("git") + args).directory(dir.toFile()).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "git ${args.joinToString(" ")} failed: $output" }
    }
}
