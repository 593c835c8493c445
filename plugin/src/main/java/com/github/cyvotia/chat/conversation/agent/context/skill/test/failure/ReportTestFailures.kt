/*
 * Invokes the listener once with every suite's results flattened into one list. If no test results
 * are found, the listener is not called.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

import com.intellij.execution.runners.ExecutionEnvironment

internal suspend inline fun PlatformProjectWrapper.reportTestFailures(
    env: ExecutionEnvironment,
    crossinline listener: (List<TestResult>) -> Unit
) = getTestResults(env)?.let {
    listener(it.flatMap { suite -> toTestResults(suite) })
}
