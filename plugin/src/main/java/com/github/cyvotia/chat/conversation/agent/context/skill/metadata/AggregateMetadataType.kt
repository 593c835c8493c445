package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

/**
 * Defines the type of metadata.
 */
internal enum class AggregateMetadataType {
    /** Entire project */
    PROJECT,

    /** Directory-specific */
    DIRECTORY;

    /**
     * Any value other than PROJECT, currently only DIRECTORY, returns false.
     */
    fun isProject(): Boolean = this == PROJECT
}
