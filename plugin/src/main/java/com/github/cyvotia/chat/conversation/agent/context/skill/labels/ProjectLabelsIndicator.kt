package com.github.cyvotia.chat.conversation.agent.context.skill.labels

/**
 * Defines a rule: if a file named [filename] is found, add the labels given by [labelProvider].
 */
data class ProjectLabelsIndicator(
    val filename: String,
    val labelProvider: (ProjectFile) -> List<String>,
)
