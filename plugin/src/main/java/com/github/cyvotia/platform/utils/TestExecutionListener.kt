package com.github.cyvotia.platform.utils

import com.intellij.execution.testframework.sm.runner.SMTestProxy

/**
 * The test-run events of [subscribeToTestExecution]; each has a no-op default, so a listener overrides only
 * the events it needs.
 */
interface TestExecutionListener {
    fun onTestingStarted(testsRoot: SMTestProxy.SMRootTestProxy) {}
    fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy) {}
    fun onTestsCountInSuite(count: Int) {}
    fun onTestStarted(test: SMTestProxy) {}
    fun onTestFinished(test: SMTestProxy) {}
    fun onTestFailed(test: SMTestProxy) {}
    fun onTestIgnored(test: SMTestProxy) {}
    fun onSuiteFinished(suite: SMTestProxy) {}
    fun onSuiteStarted(suite: SMTestProxy) {}
    fun onCustomProgressTestsCategory(categoryName: String?, testCount: Int) {}
    fun onCustomProgressTestStarted() {}
    fun onCustomProgressTestFailed() {}
    fun onCustomProgressTestFinished() {}
    fun onSuiteTreeNodeAdded(testProxy: SMTestProxy?) {}
    fun onSuiteTreeStarted(suite: SMTestProxy?) {}
}
