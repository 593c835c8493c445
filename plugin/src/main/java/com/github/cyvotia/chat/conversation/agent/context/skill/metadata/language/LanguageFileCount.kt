package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language

/**
 * How many files of a project are written in [language].
 */
data class LanguageFileCount(
    val language: Language,
    val fileCount: Int,
)

/** The languages that most files are written in (several on a tie), from one entry per file; in first-seen order. */
fun List<Language>.getByHighestFileCount(): List<LanguageFileCount> {
    val counts = groupingBy { it }.eachCount()
    val highest = counts.values.maxOrNull() ?: return emptyList()
    return counts.filterValues { it == highest }.map { (language, count) -> LanguageFileCount(language, count) }
}
