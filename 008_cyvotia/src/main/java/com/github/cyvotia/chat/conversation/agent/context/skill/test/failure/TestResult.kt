package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

/**
 * Only suite and errorMessage may be omitted; file and location are required.
 */
data class TestResult(
    val name: String,
    val suite: String? = null,
    val errorMessage: String? = null,
    val fileUri: String,
    val locationInFile: DocumentLocation
)
