package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

/**
 * The test context of the current file: the file, its source file and its test file.
 */
interface TestContextService {
    val context: TestContext?
}
