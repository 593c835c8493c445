package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

/**
 * A dependency element of a pom.xml.
 */
data class Dependency(
    val group: String?,
    val artifact: String?,
    val version: String?,
)
