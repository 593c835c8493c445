package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

/**
 * A build file by its name, with the parser that reads its libraries.
 */
interface BuildFile {
    val filename: String
    val parser: BuildFileParser
}
