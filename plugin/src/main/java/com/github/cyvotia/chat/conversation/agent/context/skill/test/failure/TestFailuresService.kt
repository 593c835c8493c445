package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

/**
 * The failed tests of the current project's last test run.
 */
interface TestFailuresService {
    /**
     * Null when the last run had no failures or no run finished yet.
     */
    fun getTestFailures(): List<TestResult>?
}
