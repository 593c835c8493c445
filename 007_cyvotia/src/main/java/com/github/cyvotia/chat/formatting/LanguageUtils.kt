package com.github.cyvotia.chat.formatting

import com.intellij.lang.Language
import com.intellij.lang.LanguageUtil
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile

object LanguageUtils {
	/**
	 * Throws when the object is first used if no "TEXT" language is registered.
	 */
	private val PLAINTEXT = Language.findLanguageByID("TEXT")!!

	private fun findLanguageById(id: String, ignoreCase: Boolean = true): Language? {
		// Fence tags match registered IDs ignoring case; the first match wins.
		return Language.getRegisteredLanguages().firstOrNull { it.id.equals(id, ignoreCase) }
	}

	fun determineLanguage(project: Project, file: LightVirtualFile, partial: Markdown.MarkdownPartial): Language {
		// Get language specified next to \`\`\`
		// E.g.
		// ```kotlin
		// println("Hello world!")
		// ```
		val explicitLanguage = partial.language?.let { findLanguageById(it) }

		// An explicit fence tag wins; an unknown tag falls through to inference.
		return explicitLanguage ?: run {
			// If the language is not specified, guess it by the content
			val inferredLanguage = LanguageUtil.getLanguageForPsi(project, file)

			// If it can't be inferred, default to plain text
			if (inferredLanguage == null || inferredLanguage == Language.ANY) {
				// Language.ANY is treated as no result.
				PLAINTEXT
			} else {
				inferredLanguage
			}
		}
	}
}
