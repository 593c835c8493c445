package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

/**
 * Wrapper interface for editor operations used by the test skill.
 */
interface Editor {
    /**
     * Get the file URI for the current editor.
     */
    val fileUri: String?

    /**
     * Get the URI of the source file when the current file is a test file.
     */
    val sourceUriForTest: String?

    /**
     * Get the URI of the test file when the current file is a source file.
     */
    val testUriForSource: String?
}
