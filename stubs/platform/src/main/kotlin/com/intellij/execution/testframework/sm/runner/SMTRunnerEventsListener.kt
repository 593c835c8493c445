// Stand-in for the IntelliJ Platform's SMTRunnerEventsListener: a plain host implementation, not the real platform.
package com.intellij.execution.testframework.sm.runner

import com.intellij.util.messages.Topic

/** Events of a test run's tree (suites and tests), published on [TEST_STATUS]. */
interface SMTRunnerEventsListener {
    fun onTestingStarted(testsRoot: SMTestProxy.SMRootTestProxy)
    fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy)
    fun onTestsCountInSuite(count: Int)
    fun onTestStarted(test: SMTestProxy)
    fun onTestFinished(test: SMTestProxy)
    fun onTestFailed(test: SMTestProxy)
    fun onTestIgnored(test: SMTestProxy)
    fun onSuiteFinished(suite: SMTestProxy)
    fun onSuiteStarted(suite: SMTestProxy)
    fun onCustomProgressTestsCategory(categoryName: String?, testCount: Int)
    fun onCustomProgressTestStarted()
    fun onCustomProgressTestFailed()
    fun onCustomProgressTestFinished()
    fun onSuiteTreeNodeAdded(testProxy: SMTestProxy?) {}
    fun onSuiteTreeStarted(suite: SMTestProxy?) {}

    companion object {
        @JvmField
        val TEST_STATUS: Topic<SMTRunnerEventsListener> =
            Topic.create("test status", SMTRunnerEventsListener::class.java)
    }
}
