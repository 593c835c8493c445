package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

/**
 * A project whose finished test runs report their failed tests.
 */
interface Project {
    /**
     * Calls [listener] with the failed tests of each test run that finishes in the project.
     */
    fun addTestFailureListener(listener: (List<TestResult>) -> Unit)
}
