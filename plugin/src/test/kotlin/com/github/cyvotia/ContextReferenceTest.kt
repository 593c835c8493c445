/*
 * Exercises the # context popup of the agent chat input. Typing # lists the open files, the
 * popup's search field narrows the list, and Enter inserts a #file: reference and adds a chip to
 * the context panel. Sending the prompt then yields an answer about the chosen file. Bar.kt is
 * opened in an editor so the popup lists it, while Foo.kt exists only on disk and is reached
 * through the search. A last check sends a file whose name holds a plus through its URI and back.
 */
package com.github.cyvotia

import com.github.cyvotia.agent.input.CopilotAgentContextPanel
import com.github.cyvotia.agent.input.CopilotAgentInputTextArea
import com.github.cyvotia.context.LookupItemRenderer
import com.github.cyvotia.context.references.components.FileReferenceComponent
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.github.cyvotia.platform.utils.uri
import com.intellij.idea.IdeHost
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Window
import java.awt.event.KeyEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JList
import javax.swing.JTextField
import javax.swing.text.JTextComponent

/** Agent-mode chat window: '#' opens the context popup (open files, search over the project); a file picked there is referenced and answered from. */
@org.junit.jupiter.api.Order(42)
class ContextReferenceTest {
    @Test
    fun `a file picked from the hash popup is referenced by the prompt and named in the answer`() {
        val project = TestHost.openProject("context-reference-project", showWindow = true)
        Files.writeString(Path.of(project.basePath!!, "Foo.kt"), "class Foo {\n    fun size() = 1\n}\n")
        val bar = Files.writeString(Path.of(project.basePath!!, "Bar.kt"), "class Bar\n")
        TestHost.onEdt { FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().refreshAndFindFileByPath(bar.toString())!!, true) }
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        TestHost.signInIfNeeded(project)
        try {
            val (window, input) = TestHost.openChatWindow(project)
            // Returns every component of the given class under the chat window, read on the EDT.
            fun <T> find(type: Class<T>): List<T> = TestHost.onEdt { TestHost.components(window.component).filterIsInstance(type) }

            // The caret goes to the end of the text, just after the #.
            TestHost.onEdt { input.requestFocusInWindow(); input.text = "What is in #"; input.caretPosition = input.text.length }
            // The popup's list is recognised by its LookupItemRenderer among the showing windows;
            // while no such list shows, the result is null.
            fun popupList(): JList<*>? = Window.getWindows().filter { it.isShowing }.flatMap { TestHost.components(it) }
                .filterIsInstance<JList<*>>().firstOrNull { it.cellRenderer is LookupItemRenderer }
            // Compares each entry's toString. A missing popup reads as an empty list, so the
            // conditions below turn false instead of throwing.
            fun listed(): List<String> = TestHost.onEdt { popupList()?.let { l -> (0 until l.model.size).map { l.model.getElementAt(it).toString() } } ?: emptyList() }
            TestHost.waitFor("the context popup") { TestHost.onEdt { popupList() } != null }
            TestHost.waitFor("the popup listing the open file") { listed().any { it.contains("Bar.kt") } }
            // The search field is the first JTextField in the popup list's top-level window.
            val field = TestHost.onEdt { TestHost.components(popupList()!!.topLevelAncestor).filterIsInstance<JTextField>().first() }
            TestHost.onEdt { field.text = "Foo" }
            // A single Foo.kt entry means the search has replaced the open-file listing, with
            // Bar.kt gone.
            TestHost.waitFor("only Foo.kt listed") { listed().let { it.size == 1 && it[0].contains("Foo.kt") } }
            // Enter on the search field picks the one remaining entry.
            TestHost.onEdt { field.dispatchEvent(KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')) }

            // The reference is followed by a single space.
            TestHost.waitFor("the reference in the input") { TestHost.onEdt { input.text } == "What is in #file:Foo.kt " }
            TestHost.waitFor("the file's chip in the context panel") {
                find(CopilotAgentContextPanel::class.java).any { panel ->
                    TestHost.onEdt { TestHost.components(panel).filterIsInstance<FileReferenceComponent>().any { it.virtualFile.name == "Foo.kt" } }
                }
            }
            // A KEY_PRESSED Enter on the input sends the prompt.
            TestHost.onEdt { input.dispatchEvent(KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED)) }
            TestHost.waitFor("the answer naming the referenced file") {
                // The input area is skipped because it is also a JTextComponent and holds the
                // prompt's own text.
                find(JTextComponent::class.java).any { it !is CopilotAgentInputTextArea && TestHost.onEdt { it.document.getText(0, it.document.length) }.contains("Foo.kt has 4 lines") }
            }

            // A file's URI, as references carry it, leads back to the file when its name holds a plus.
            val plus = LocalFileSystem.getInstance().refreshAndFindFileByPath(Files.writeString(Path.of(project.basePath!!, "a+b.kt"), "").toString())!!
            assertEquals(plus, plus.uri.toVirtualFileByUrlOrNull())
        } finally {
            IdeHost.closeProject(project)
        }
    }
}
