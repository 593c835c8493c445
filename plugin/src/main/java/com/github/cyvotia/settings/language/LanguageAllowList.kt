package com.github.cyvotia.settings.language

/**
 * Which languages completions are enabled for: one [Language] row per language the IDE knows, plus
 * every id stored in the settings. A language without a stored entry is allowed.
 */
class LanguageAllowList(val isReadOnly: Boolean = false, allowList: Map<String, Boolean> = emptyMap()) {

    val languages: List<Language> = buildList {
        val known = com.intellij.lang.Language.getRegisteredLanguages()
            .filter { it.id.isNotEmpty() }
            .associate { it.id to it.displayName }
        (known.keys + allowList.keys).distinct().forEach { id ->
            add(Language(id, known[id] ?: id, allowList[id] ?: true))
        }
    }.sortedBy { it.name.lowercase() }

    val disabledLanguageIds: List<String> get() = languages.filter { !it.isAllowed }.map { it.id }

    fun asMap(): Map<String, Boolean> = languages.associate { it.id to it.isAllowed }

    fun isEnabled(languageId: String): Boolean = languages.firstOrNull { it.id == languageId }?.isAllowed ?: true

    fun enableLanguage(languageId: String): LanguageAllowList = with(languageId, true)

    fun disableLanguage(languageId: String): LanguageAllowList = with(languageId, false)

    /** Copies the allowed flags of [other] into the rows of this list (the settings table keeps its rows). */
    fun updateLanguages(other: LanguageAllowList) {
        val states = other.asMap()
        languages.forEach { language -> language.isAllowed = states[language.id] ?: true }
    }

    private fun with(languageId: String, allowed: Boolean): LanguageAllowList =
        LanguageAllowList(isReadOnly, asMap() + (languageId to allowed))

    override fun equals(other: Any?): Boolean =
        other is LanguageAllowList && isReadOnly == other.isReadOnly && asMap() == other.asMap()

    override fun hashCode(): Int = asMap().hashCode() * 31 + isReadOnly.hashCode()

    override fun toString(): String = "LanguageAllowList(readOnly=$isReadOnly, disabled=$disabledLanguageIds)"
}
