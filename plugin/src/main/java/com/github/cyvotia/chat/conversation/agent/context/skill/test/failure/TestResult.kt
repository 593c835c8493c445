package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

/**
 * Only suite and failureReason may be omitted; file and location are required.
 */
data class TestResult(
    val testName: String,
    val testSuite: String? = null,
    val failureReason: String? = null,
    val testFileUri: String,
    val testLocation: DocumentLocation
)
