/*
 * Pairs the filename composer.json with an inline BuildFileParser; the COMPOSER entry in BuildTool
 * lists this object as its only build file.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

object Composer : BuildFile {
    override val filename: String = "composer.json"

    override val parser: BuildFileParser = object : BuildFileParser {
        override fun parseLibraries(file: ProjectFile): ProjectLibraries {
            return ProjectLibraries()
        }
    }
}
