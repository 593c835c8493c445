package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

/**
 * The file of the current editor, seen as a test or a source file.
 */
interface EditorFile {
    val uri: String
    fun isTest(): Boolean
    fun findTestFileUri(sourceFileUri: String): String?
    fun findSourceFileUri(testFileUri: String): String?
}
