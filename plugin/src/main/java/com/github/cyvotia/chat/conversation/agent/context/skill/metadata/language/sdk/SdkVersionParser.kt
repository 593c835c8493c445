package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk

/**
 * Reads a version number (such as 17.0.2 or 3.11) out of an SDK's version string or name.
 */
fun interface SdkVersionParser {
    fun parseVersion(text: String): String?
}

private val VERSION = Regex("""\d+(?:\.\d+)+|\d+""")

fun SdkVersionParser(): SdkVersionParser = SdkVersionParser { text -> VERSION.find(text)?.value }
