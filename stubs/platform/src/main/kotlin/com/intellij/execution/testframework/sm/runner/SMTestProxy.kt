// Stand-in for the IntelliJ Platform's SMTestProxy: a plain host implementation, not the real platform.
package com.intellij.execution.testframework.sm.runner

import com.intellij.execution.Location
import com.intellij.execution.testframework.sm.runner.states.TestStateInfo
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One node of a test run's tree: a suite (with children) or a test, with its outcome, failure message and stack
 * trace, and the location (e.g. `file:///path/FooTest.kt:12`) it was reported at.
 */
open class SMTestProxy(
    private val testName: String,
    private val suite: Boolean,
    val locationUrl: String?,
) {
    private val childList = CopyOnWriteArrayList<SMTestProxy>()

    var parent: SMTestProxy? = null
        private set

    var magnitudeInfo: TestStateInfo.Magnitude = TestStateInfo.Magnitude.NOT_RUN_INDEX
        private set

    var errorMessage: String? = null
        private set

    var stacktrace: String? = null
        private set

    open val name: String get() = testName

    fun isSuite(): Boolean = suite

    val children: List<SMTestProxy> get() = childList.toList()

    fun addChild(child: SMTestProxy) {
        child.parent = this
        childList.add(child)
    }

    fun setStarted() { magnitudeInfo = TestStateInfo.Magnitude.RUNNING_INDEX }

    fun setFinished() {
        if (magnitudeInfo == TestStateInfo.Magnitude.RUNNING_INDEX || magnitudeInfo == TestStateInfo.Magnitude.NOT_RUN_INDEX) {
            magnitudeInfo = TestStateInfo.Magnitude.PASSED_INDEX
        }
    }

    fun setTestFailed(localizedMessage: String, stackTrace: String?, testError: Boolean) {
        errorMessage = localizedMessage
        stacktrace = stackTrace
        magnitudeInfo = if (testError) TestStateInfo.Magnitude.ERROR_INDEX else TestStateInfo.Magnitude.FAILED_INDEX
    }

    fun setTestIgnored(ignoreComment: String?, stackTrace: String?) {
        errorMessage = ignoreComment
        stacktrace = stackTrace
        magnitudeInfo = TestStateInfo.Magnitude.IGNORED_INDEX
    }

    fun isDefect(): Boolean =
        magnitudeInfo == TestStateInfo.Magnitude.FAILED_INDEX || magnitudeInfo == TestStateInfo.Magnitude.ERROR_INDEX ||
            childList.any { it.isDefect() }

    /** The location from [locationUrl] (`file://path[:line]`), or null when it names no file of the project. */
    open fun getLocation(project: Project, searchScope: GlobalSearchScope): Location<*>? =
        locationUrl?.let { Location.fromUrl(project, it) }

    override fun toString(): String = name

    /** The root of a run's tree. */
    open class SMRootTestProxy : SMTestProxy("[root]", true, null)
}
