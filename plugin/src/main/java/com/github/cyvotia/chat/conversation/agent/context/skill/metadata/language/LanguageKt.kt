package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language

internal fun fileExtensions(vararg extensions: String): List<String> = extensions.toList()

/** Language ids and file extensions compare without case and surrounding blanks. */
internal fun String.normalize(): String = trim().lowercase()
