package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.provider

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibrary

/**
 * Reads "group:artifact" and the version from a JVM library's name, such as "Maven: com.google.code.gson:gson:2.10.1".
 */
object JvmLibraryParser {
    private val COORDINATES = Regex("""([\w.\-]+):([\w.\-]+):([\w.\-]+)""")

    fun parseLibrary(library: String): ProjectLibrary? =
        COORDINATES.find(library)?.destructured?.let { (group, artifact, version) -> ProjectLibrary("$group:$artifact", version) }
}
