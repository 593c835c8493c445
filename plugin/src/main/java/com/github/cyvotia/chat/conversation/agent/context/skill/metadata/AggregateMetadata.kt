package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.ProjectBuildTools
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language

/**
 * The languages (one entry per source file) and build tools of a directory tree taken together.
 */
class AggregateMetadata internal constructor(
    internal val type: AggregateMetadataType,
    val languages: List<Language>,
    val buildTools: ProjectBuildTools,
)

/** Everything under the project root [metadata]: its build tools come first. */
internal fun aggregateProject(metadata: DirectoryMetadata): AggregateMetadata = aggregate(AggregateMetadataType.PROJECT, metadata)

internal fun aggregateDirectory(metadata: DirectoryMetadata): AggregateMetadata = aggregate(AggregateMetadataType.DIRECTORY, metadata)

private fun aggregate(type: AggregateMetadataType, metadata: DirectoryMetadata): AggregateMetadata {
    val languages = mutableListOf<Language>()
    val buildTools = ProjectBuildTools()
    fun add(directory: DirectoryMetadata) {
        languages += directory.languages
        buildTools += directory.buildTools
        directory.children.forEach(::add)
    }
    add(metadata)
    return AggregateMetadata(type, languages, buildTools)
}
