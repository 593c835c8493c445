/*
 * Pairs the Kotlin-script Gradle build file name with the parser that reads its libraries.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

object BuildGradleKts : BuildFile {
    override val filename: String = "build.gradle.kts"

    override val parser: BuildFileParser = BuildGradleKtsParser()
}
