/*
 * Carries the results of a finished test run; constructed without arguments, the list is empty.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

    data class TestingFinishedEvent(val testResults: List<TestResult> = emptyList())
