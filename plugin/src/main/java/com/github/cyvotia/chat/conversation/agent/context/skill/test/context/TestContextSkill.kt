package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill

/**
 * Skill that names the file of the current editor together with its test file or the source file it tests.
 */
class TestContextSkill(
    private val testContextService: TestContextService = TestContextService()
) : ConversationSkill {
    companion object {
        const val ID = "test-context"
    }

    override val id: String = ID

    override fun resolveSkill(): TestContextResponse? {
        val context = testContextService.context ?: return null
        return TestContextResponse(context.currentFileUri, context.sourceFileUri, context.testFileUri)
    }
}
