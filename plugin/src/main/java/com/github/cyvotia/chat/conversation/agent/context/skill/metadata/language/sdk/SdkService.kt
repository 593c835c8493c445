package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.Project
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language

/**
 * Finds the SDK of a project or of a file, and its language and version.
 */
interface SdkService {
    fun getProjectSdk(project: Project): Sdk?

    fun getProjectSdk(project: Project, projectLanguage: Language): Sdk?

    fun getFileSdk(file: ProjectFile, projectLanguage: Language): Sdk?
}
