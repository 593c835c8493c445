/*
 * Watches run executions in an IntelliJ project and turns the failed tests in each run's
 * test-runner tree into TestResult records for a listener. On each execution, getTestResults finds
 * the results form inside the reused console component and takes the root node's children.
 * toTestResults walks each suite with a stack, and toTestResult maps each failed leaf to a file
 * URI, a line/column range and a failure reason. Location and document lookups run through
 * runOnEdtAndWait, and a test is dropped if any lookup comes back null.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.runOnEdtAndWait
import com.github.cyvotia.platform.utils.subscribeToExecution
import com.github.cyvotia.ui.component.findComponent
import com.intellij.execution.Location
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.states.TestStateInfo.Magnitude
import com.intellij.execution.testframework.sm.runner.ui.SMTestRunnerResultsForm
import com.intellij.openapi.editor.Document
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.refactoring.suggested.endOffset
import com.intellij.refactoring.suggested.startOffset
import com.intellij.openapi.project.Project as PlatformProject

internal data class PlatformProjectWrapper(
    private val project: PlatformProject
) : Project {

    override fun addTestFailureListener(listener: (List<TestResult>) -> Unit) {
        // The listener fires only when the results form is found, and it may receive an empty list
        // when a run has no failures.
        project.subscribeToExecution { _, env, _, _ ->
            getTestResults(env)?.let { suites ->
                val testResults = mutableListOf<TestResult>()
                suites.forEach { suite -> testResults.addAll(toTestResults(suite)) }
                listener(testResults)
            }
        }
    }

    /**
     * Returns null when there is no reusable content, console, component or results form.
     */
    internal fun getTestResults(
        env: ExecutionEnvironment
    ): List<SMTestProxy>? =
        env.contentToReuse?.executionConsole?.component?.let { consoleComponent ->
            findComponent(SMTestRunnerResultsForm::class, consoleComponent)?.testsRootNode?.children
        }

    // Walks the suite tree and collects the failed tests that can be located.
    internal fun toTestResults(suite: SMTestProxy): List<TestResult> {
        val testResults = mutableListOf<TestResult>()
        // The stack is LIFO, so children are visited depth-first in reverse order. Suites are only
        // expanded and are never reported themselves.
        stack(suite).iterate { test ->
            if (test.isSuite()) {
                pushAll(test.children)
                return@iterate
            }
            if (test.isFailure()) {
                toTestResult(test)?.let { testResults.add(it) }
            }
        }
        return testResults
    }

    /**
     * Only ERROR_INDEX and FAILED_INDEX count, so passed, ignored or other states are skipped.
     */
    private fun SMTestProxy.isFailure(): Boolean = when (magnitudeInfo) {
        Magnitude.ERROR_INDEX, Magnitude.FAILED_INDEX -> true
        else -> false
    }


    /**
     * Returns null if the location, virtual file, URI or document range cannot be resolved, which
     * silently excludes the test.
     */
    private fun toTestResult(test: SMTestProxy): TestResult? {

        val location = getLocation(test) ?: return null
        val file = location.virtualFile ?: return null
        val fileUri = file.getUri() ?: return null

        val testLocation = toTestLocation(location) ?: return null
        val parent = test.parent

        return TestResult(
            testName = test.name,
            testSuite = if (parent?.isSuite() == true) parent.name
            else null,
            failureReason = getFailureReason(test),
            testFileUri = fileUri,
            testLocation = testLocation
        )
    }

    /**
     * A null message makes the comparison false, so it falls back to the stacktrace. A blank
     * message such as "  " does the same.
     */
    private fun getFailureReason(test: SMTestProxy): String? = when {
        false == test.errorMessage?.isBlank() -> test.errorMessage
        else -> test.stacktrace
    }

    private fun getLocation(test: SMTestProxy): Location<*>? = runOnEdtAndWait {
        test.getLocation(project, GlobalSearchScope.projectScope(project))
    }

    private fun toTestLocation(location: Location<*>): DocumentLocation? {

        // A missing descriptor, range marker or document ends the lookup with null.
        val document = runOnEdtAndWait {
            location.openFileDescriptor?.rangeMarker?.document
        } ?: return null

        return runOnEdtAndWait {
            val start = offsetToPosition(document, location.psiElement.startOffset)
            val end = offsetToPosition(document, location.psiElement.endOffset)

            DocumentLocation(start, end)
        }
    }

    private fun offsetToPosition(document: Document, offset: Int): DocumentPosition {
        // Clamping keeps a bad offset, such as -1, from making getLineNumber throw. As an example,
        // offset 14 on a line that starts at 10 gives column 4.
        val safeOffset = offset.coerceIn(0, document.textLength)
        val line = document.getLineNumber(safeOffset)
        val column = safeOffset - document.getLineStartOffset(line)
        return DocumentPosition(line, column)
    }

    /**
     * The stack helpers treat the deque's last end as the top.
     */
    private fun <T> stack(vararg element: T) = ArrayDeque(element.toList())

    private fun <T> ArrayDeque<T>.push(element: T) = apply {
        addLast(element)
    }

    private fun <T> ArrayDeque<T>.pushAll(elements: List<T>) = apply {
        elements.forEach { push(it) }
    }

    private fun <T> ArrayDeque<T>.pop() = removeLastOrNull()

    private inline fun <T> ArrayDeque<T>.iterate(
        block: ArrayDeque<T>.(T) -> Unit
    ) {
        // The block gets the deque as receiver, so it can push more items while the loop drains
        // the stack.
        while (isNotEmpty()) pop()?.let { block(it) }
    }
}
