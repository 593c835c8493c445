package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language

/**
 * An SDK's language and version.
 */
data class Sdk(
    val language: Language,
    val version: String?,
)
