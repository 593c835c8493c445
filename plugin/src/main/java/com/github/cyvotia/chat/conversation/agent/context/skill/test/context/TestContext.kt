/*
 * Holds the current file's URI and, when found, its matching source and test file URIs.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

data class TestContext(
    val currentFileUri: String,
    val sourceFileUri: String? = null,
    val testFileUri: String? = null,
)
