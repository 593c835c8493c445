package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.runOnEdtAndWait
import com.github.cyvotia.platform.utils.runOnPooledThread
import com.github.cyvotia.platform.utils.subscribeToExecution
import com.github.cyvotia.ui.component.findComponent
import com.intellij.execution.Location
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.states.TestStateInfo
import com.intellij.execution.testframework.sm.runner.ui.SMTestRunnerResultsForm
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.Document
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.refactoring.suggested.endOffset
import com.intellij.refactoring.suggested.startOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * As a data class, two wrappers are equal when they wrap the same project.
 */
data class PlatformProjectWrapper(private val project: com.intellij.openapi.project.Project) : Project {

    override fun addTestFailureListener(listener: (List<TestResult>) -> Unit) {
        project.subscribeToExecution { _, env, _, _ ->
            runOnPooledThread {
                // Blocks only the pooled thread while the EDT step runs, so the listener is
                // invoked off the EDT.
                runBlocking {
                    // If no console or results form is found, the listener is not called at all.
                    // If the form has no failures, it is called with an empty list.
                    getTestResults(env)?.flatMap { toTestResults(it) }?.also(listener)
                }
            }
        }
    }

    private suspend fun getTestResults(environment: ExecutionEnvironment): List<SMTestProxy>? {
        // Read the console component on the EDT
        return withContext(Dispatchers.EDT) {
            // Swing components are read on the EDT.
            environment.contentToReuse
                ?.executionConsole
                ?.component
        }
            // Find the SMTestRunnerResultsForm inside the console
            ?.findComponent<SMTestRunnerResultsForm>()
            // Get all test results
            ?.testsRootNode?.children
    }

    /**
     * Flattens a test proxy node into test results, including nested suites.
     */
    private fun toTestResults(proxy: SMTestProxy): List<TestResult> {
        val testResults = mutableListOf<TestResult>()
        stack(proxy).iterate { stack, test ->
            if (test.isSuite) stack.pushAll(test.children)
            else if (test.isFailure()) {
                // Failures without a resolvable location, file or failure range are dropped rather
                // than reported.
                test.toTestResult()?.also(testResults::add)
            }
        }
        return testResults
    }

    /**
     * Only error and failed states count; all other states are skipped.
     */
    private fun SMTestProxy.isFailure() = this.magnitudeInfo in setOf(
        TestStateInfo.Magnitude.ERROR_INDEX,
        TestStateInfo.Magnitude.FAILED_INDEX,
    )

    private fun SMTestProxy.toTestResult(): TestResult? {
        // Get the test's location and its file
        val testLocation = getLocation() ?: return null
        val testFile = testLocation.virtualFile ?: return null
        val testFileName = testFile.name

        // Get the failure location, which may differ from the test location.
        // If not available, fallback to the test location.
        val failLocation = getFailureLocation(testFileName, stacktrace, testLocation) ?: return null

        val testFilePath = testFile.getUri()
        return TestResult(
            testName = name,
            testSuiteName = parent.takeIf { it.isSuite }?.name,
            failureLocation = failLocation,
            failureReason = getFailureReason(),
            testFileUri = testFilePath,
        )
    }

    // Prefer stack trace line numbers (if available), but fallback to PSI position
    private fun getFailureLocation(
        testFileName: String,
        stackTrace: String?,
        location: Location<*>,
    ): DocumentLocation? = stackTrace
        ?.let { TestFailureStackTraceParser.getFailingLineNumber(testFileName, it) }
        ?.let { DocumentLocation(DocumentPosition(it, 0), DocumentPosition(it, 0)) }
        ?: location.toTestLocation()

    // Combine error message and stack trace, skipping the message if the stack trace already contains it
    private fun SMTestProxy.getFailureReason(): String? {
        val msg = errorMessage.orEmpty()
        val stack = stacktrace.orEmpty()
        // An empty message is contained in any string, so a missing message yields just the stack
        // trace. If both are empty, the result is blank and becomes null. A message with no stack
        // trace yields "msg\n".
        return (if (stack.contains(msg)) stack else "$msg\n$stack").ifBlank { null }
    }

    /**
     * Retrieves the test [Location] on the EDT.
     */
    private fun SMTestProxy.getLocation(): Location<*>? =
        runOnEdtAndWait { getLocation(project, GlobalSearchScope.allScope(project)) }

    /**
     * Converts a [Location] to a [DocumentLocation] by mapping PSI offsets to document positions.
     */
    private fun Location<*>.toTestLocation(): DocumentLocation? {
        // If the PSI file has no document, there is no fallback range, so the test is dropped.
        val document = runOnEdtAndWait { psiElement.containingFile?.viewProvider?.document }
            ?: return null
        return runOnEdtAndWait {
            DocumentLocation(
                document.offsetToPosition(psiElement.startOffset),
                document.offsetToPosition(psiElement.endOffset),
            )
        }
    }

    /**
     * Converts a character offset to a [DocumentPosition] (line and column).
     * Ensures the offset is within bounds before mapping.
     */
    private fun Document.offsetToPosition(offset: Int) = offset
        .coerceIn(0, textLength)
        .let { coercedOffset ->
            val line = getLineNumber(coercedOffset)
            // For example, offset 15 on a line starting at offset 10 gives column 5.
            val column = coercedOffset - getLineStartOffset(line)
            DocumentPosition(line, column)
        }

    /**
     * Creates a stack from the given elements in LIFO order (last element is first).
     */
    private fun <T> stack(vararg element: T) = ArrayDeque(element.toList())

    /**
     * Pushes an element onto the stack (LIFO).
     */
    private fun <T> ArrayDeque<T>.push(e: T) = also { addLast(e) }

    /**
     * Pushes all elements from a list onto the stack (LIFO).
     */
    private fun <T> ArrayDeque<T>.pushAll(elements: List<T>) = also {
        elements.forEach { element -> push(element) }
    }

    /**
     * Pops and returns the last element from the stack (LIFO), or null if empty.
     */
    private fun <T> ArrayDeque<T>.pop() = removeLastOrNull()

    /**
     * Pops elements from the stack and applies [block] to each, until the stack is empty.
     * The block can add new elements to the stack.
     */
    private fun <T> ArrayDeque<T>.iterate(block: (ArrayDeque<T>, T) -> Unit) {
        // Pops from the end, so nodes pushed in list order come out reversed, and results appear
        // in reverse of the tree order. Using an explicit stack instead of recursion means deeply
        // nested suites cannot overflow the call stack.
        while (isNotEmpty()) pop()?.also { block(this, it) }
    }
}
