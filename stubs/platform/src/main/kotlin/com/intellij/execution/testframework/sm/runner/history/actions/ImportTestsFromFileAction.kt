// Stand-in for the IntelliJ Platform's "Import Test Results" from a file: a plain host implementation, not the real platform.
package com.intellij.execution.testframework.sm.runner.history.actions

import com.intellij.execution.ExecutionManager
import com.intellij.execution.process.NopProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import com.intellij.execution.testframework.sm.runner.ui.SMTestRunnerResultsForm
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunContentManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.content.ContentFactory
import org.w3c.dom.Element
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Run > Import Test Results...: the user picks a JUnit XML report; its suites and tests become a finished test run
 * whose results form is shown in the Run tool window, and the run is reported on the execution and test topics.
 */
class ImportTestsFromFileAction : AnAction("Import Test Results...") {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val chooser = JFileChooser(project.basePath).apply {
            dialogTitle = TITLE
            fileFilter = FileNameExtensionFilter("JUnit XML reports", "xml")
        }
        if (chooser.showOpenDialog(WindowManager.getInstance().getFrame(project)) != JFileChooser.APPROVE_OPTION) return
        importResults(project, chooser.selectedFile)
    }

    companion object {
        const val TITLE = "Import Test Results"

        /** Reads [report] into a test run and finishes it as a run of the project does. */
        fun importResults(project: Project, report: File): RunContentDescriptor {
            val root = SMTestProxy.SMRootTestProxy()
            val xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(report).documentElement
            val suites = if (xml.tagName == "testsuite") listOf(xml) else xml.childElements("testsuite")
            suites.forEach { root.addChild(suite(project, it)) }
            root.setFinished()

            val console = SMTRunnerConsoleView(SMTestRunnerResultsForm(root))
            val handler = NopProcessHandler()
            val descriptor = RunContentDescriptor(console, handler, console.component, "Imported: ${report.name}")
            val env = ExecutionEnvironment(project, "Run", descriptor)
            val execution = project.messageBus.syncPublisher(ExecutionManager.EXECUTION_TOPIC)
            val tests = project.messageBus.syncPublisher(SMTRunnerEventsListener.TEST_STATUS)
            execution.processStarting("Run", env, handler)
            handler.startNotify()
            execution.processStarted("Run", env, handler)
            tests.onTestingStarted(root)
            RunContentManager.getInstance(project).showRunContent(descriptor)
            val manager = ToolWindowManager.getInstance(project)
            val window = manager.getToolWindow("Run") ?: manager.registerToolWindow("Run", true, ToolWindowAnchor.BOTTOM)
            val content = ContentFactory.getInstance().createContent(console.component, descriptor.displayName, false)
            window.contentManager.addContent(content)
            window.contentManager.setSelectedContent(content)
            window.show()
            tests.onTestingFinished(root)
            handler.destroyProcess()
            execution.processTerminated("Run", env, handler, 0)
            return descriptor
        }

        private fun suite(project: Project, element: Element): SMTestProxy {
            val suite = SMTestProxy(element.getAttribute("name"), true, null)
            element.childElements("testsuite").forEach { suite.addChild(suite(project, it)) }
            for (case in element.childElements("testcase")) {
                val failure = (case.childElements("failure") + case.childElements("error")).firstOrNull()
                val test = SMTestProxy(case.getAttribute("name"), false, locationUrl(project, case, failure?.textContent))
                suite.addChild(test)
                test.setStarted()
                when {
                    failure != null -> test.setTestFailed(failure.getAttribute("message"), failure.textContent.trim().ifEmpty { null }, failure.tagName == "error")
                    case.childElements("skipped").isNotEmpty() -> test.setTestIgnored(case.childElements("skipped").first().getAttribute("message"), null)
                    else -> test.setFinished()
                }
            }
            suite.setFinished()
            return suite
        }

        /**
         * `file://path:line` of the test: its file is the `file` attribute or the project file named after its class,
         * its line the stack trace's frame in that file, else the first line that names the test.
         */
        private fun locationUrl(project: Project, case: Element, stackTrace: String?): String? {
            // These file URLs are guessed from the report and the project's files, whereas the
            // platform's test proxies resolve their location through a test locator and give null
            // without one.
            val base = File(project.basePath ?: return null)
            val className = case.getAttribute("classname").substringAfterLast('.').substringBefore('$')
            val file = case.getAttribute("file").takeIf { it.isNotEmpty() }?.let { File(it).takeIf(File::isAbsolute) ?: File(base, it) }
                ?.takeIf { it.isFile }
                ?: base.walkTopDown().onEnter { !it.name.startsWith(".") }.firstOrNull { it.isFile && it.nameWithoutExtension == className }
                ?: return null
            val frameLine = stackTrace?.let { Regex("\\(" + Regex.escape(file.name) + ":(\\d+)\\)").find(it)?.groupValues?.get(1)?.toIntOrNull() }
            val testName = case.getAttribute("name").substringBefore('(')
            val line = frameLine ?: file.readLines().indexOfFirst { testName.isNotEmpty() && it.contains(testName) }.takeIf { it >= 0 }?.plus(1)
            return "file://" + file.path + (line?.let { ":$it" } ?: "")
        }

        private fun Element.childElements(tag: String): List<Element> {
            val out = ArrayList<Element>()
            var n = firstChild
            while (n != null) {
                if (n is Element && n.tagName == tag) out.add(n)
                n = n.nextSibling
            }
            return out
        }
    }
}
