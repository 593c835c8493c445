/*
 * Writes a Java test source and a JUnit XML report with one failing test. It imports the report
 * through the IDE's Import Test Results action and picks the file in the chooser that action
 * opens. It then asks the chat why the test failed and waits for an answer naming
 * CalcTest.testDivide and its assertion message. The import finishes before the chat opens, so the
 * answer is checked against that imported run. Sign-in happens only if needed and is undone, with
 * the project closed, in finally. The Order annotation places the class late among the ordered
 * tests.
 */
package com.github.cyvotia

import com.github.cyvotia.agent.input.CopilotAgentInputTextArea
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import org.junit.jupiter.api.Test
import java.awt.Window
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import javax.swing.JFileChooser
import javax.swing.text.JTextComponent

/** Test-failure skill: after a failing test run (imported from a JUnit XML report), the chat's answer names the failing test and its message. */
@org.junit.jupiter.api.Order(190)
class TestFailuresTest {
    @Test
    fun `asking why a test failed names the failing test of the last run`() {
        val project = TestHost.openProject("test-failures-project", showWindow = true)
        val dir = Path.of(project.basePath!!)
        Files.createDirectories(dir.resolve("src"))
        Files.writeString(dir.resolve("src/CalcTest.java"), "class CalcTest {\n  void testAdd() {}\n  void testDivide() {\n    assertEquals(2, 6 / 2);\n  }\n}\n")
        // Two test cases and one failure; the angle brackets in the message are XML-escaped as
        // &lt; and &gt;.
        val report = Files.writeString(dir.resolve("TEST-CalcTest.xml"), """<?xml version="1.0"?>
            <testsuite name="CalcTest" tests="2" failures="1">
              <testcase classname="CalcTest" name="testAdd"/>
              <testcase classname="CalcTest" name="testDivide"><failure message="expected:&lt;2&gt; but was:&lt;3&gt;">java.lang.AssertionError: expected:&lt;2&gt; but was:&lt;3&gt;
                at CalcTest.testDivide(CalcTest.java:4)</failure></testcase>
            </testsuite>""")
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            // Run > Import Test Results..., and the report picked in the file chooser
            val done = CompletableFuture.runAsync { IdeHost.performAction("ImportTestsFromFile", IdeHost.dataContext(project)) }
            var chooser: JFileChooser? = null
            TestHost.waitFor("the file chooser") {
                chooser = TestHost.onEdt { Window.getWindows().filter { it.isShowing }.flatMap { TestHost.components(it) }.filterIsInstance<JFileChooser>().firstOrNull() }
                chooser != null
            }
            // Approving on the EDT closes the chooser and lets the action's future complete.
            TestHost.onEdt { chooser!!.selectedFile = report.toFile(); chooser!!.approveSelection() }
            done.get()

            val (window, input) = TestHost.openChatWindow(project)
            TestHost.sendPrompt(input, "Why did my test fail?")
            TestHost.waitFor("the answer naming the failing test") {
                TestHost.onEdt {
                    TestHost.components(window.component).filterIsInstance<JTextComponent>().any {
                        // The chat input is skipped, so only the shown answer text is searched;
                        // both parts of the assertion message must appear.
                        it !is CopilotAgentInputTextArea && it.document.getText(0, it.document.length)
                            .let { text -> text.contains("Failing tests: CalcTest.testDivide in CalcTest.java: expected:") && text.contains("but was:") }
                    }
                }
            }
        } finally {
            // signedIn is true only if this test signed in, so a session that existed before is
            // kept.
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
