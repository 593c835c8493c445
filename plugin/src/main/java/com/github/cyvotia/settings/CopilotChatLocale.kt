package com.github.cyvotia.settings

import java.util.Locale

/**
 * Keeps one locale per supported language code, the first the JVM returns for it, ordered by
 * display name in the default locale.
 */
object CopilotChatLocale {

    /***
     * Only a subset of languages is supported.
     */
    private val supportedNaturalLanguages = listOf(
        "en",
        "fr",
        "it",
        "de",
        "es",
        "ru",
        "zh",
        "ja",
        "ko",
        "cs",
        "pt",
        "tr",
        "pl"
    )

    /***
     * A list of {@link java.util.Locale}. Note: more than one {@link java.util.Locale} have the same {@link java.util.Locale#getDisplayLanguage()} .
     * For example, CHINA and TAIWAN both have the same display language Chinese.
     */
    private val locales: List<Locale> = Locale.getAvailableLocales()
        .distinctBy { it.language }
        .filter { it.language.isNotEmpty() && it.language in supportedNaturalLanguages }
        .sortedBy { it.displayLanguage }

    /**
     * key is {@link Locale#getDisplayLanguage()} , value is the corresponding {@link Locale}.
     */
    private val localesByLanguage: Map<String, Locale> = locales.associateBy { it.displayLanguage }

    /**
     * Takes a name from getLocaleNames. Any other name, including an empty one, falls back to
     * Locale.US.
     */
    fun getLocaleByLanguageName(language: String): Locale {
        return localesByLanguage[language] ?: Locale.US
    }

    /**
     * Names are in the JVM default locale, sorted.
     */
    fun getLocaleNames(): List<String> = locales.map { it.displayLanguage }

    @get:JvmName("localeNameList")
    val localeNames: List<String> get() = getLocaleNames()

    /** Same lookup as [getLocaleByLanguageName]: the name is a display language from [getLocaleNames]. */
    fun getLocaleByDisplayLanguage(displayLanguage: String): Locale = getLocaleByLanguageName(displayLanguage)
}
