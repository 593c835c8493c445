package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill

/**
 * Skill that hands the agent the failed tests of the last test run: name, suite, file, location and failure reason.
 */
class TestFailuresSkill(
    private val testFailuresService: TestFailuresService = TestFailuresService(TestFailuresProjectService())
) : ConversationSkill {
    companion object {
        const val ID = "test-failures"
    }

    override val id: String = ID

    override fun resolveSkill(): TestFailuresResponse? {
        val testResults = testFailuresService.getTestFailures() ?: return null
        return TestFailuresResponse(testResults.map { result ->
            TestFailure(result.testName, result.testSuite, result.testFileUri, result.testLocation, result.failureReason)
        })
    }
}
