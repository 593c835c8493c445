/*
 * Picks the IntelliJ Language used to render a chat code block. A match on the partial's
 * language id, ignoring case, wins. Otherwise the language IntelliJ infers for the light virtual file is used,
 * with plain text as the final fallback.
 */
package com.github.cyvotia.chat.formatting

import com.intellij.lang.Language
import com.intellij.lang.LanguageUtil
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile

object LanguageUtils {
    private val PLAINTEXT: Language = Language.findLanguageByID("TEXT")!!
    private fun findLanguageById(id: String, ignoreCase: Boolean = true): Language? {
        return Language.getRegisteredLanguages().firstOrNull { lang ->
            lang.id.equals(id, ignoreCase = ignoreCase)
        }
    }

    /**
     * Determine the language for the given file and partial. The partial
     * language will override the file language.
     *
     * It always returns a language, falling back to plain text.
     */
    /** Same as the partial form, for a code block whose language id is known. */
    fun determineLanguage(project: Project, file: LightVirtualFile, language: String?): Language =
        determineLanguage(project, file, Markdown.MarkdownPartial(language = language))

    fun determineLanguage(
        project: Project,
        file: LightVirtualFile,
        partial: Markdown.MarkdownPartial,
    ): Language = run {
        // Matching ignores case, so an id that differs from a registered id only in case
        // still resolves to that language.
        val partialLanguage = partial.language?.let { langId ->
            findLanguageById(langId, ignoreCase = true)
        }

        partialLanguage ?: run {
            // fall back to the file language, if one can be resolved
            LanguageUtil.getLanguageForPsi(project, file).let { fileLanguage ->
                if (fileLanguage == null || fileLanguage == Language.ANY) {
                    // Language.ANY counts as no result, so callers never get it back.
                    PLAINTEXT
                } else {
                    fileLanguage
                }
            }
        }
    }
}
