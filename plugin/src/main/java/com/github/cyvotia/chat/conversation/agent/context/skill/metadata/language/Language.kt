/*
 * Enumerates the supported programming languages, each with an id, a display name and file
 * extensions, and finds a language by its id or by a file extension.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language

enum class Language(
    val id: String,
    val langName: String,
    val fileExtensions: List<String>,
) {
    JAVA("java", "Java", fileExtensions(".java")),
    KOTLIN("kotlin", "Kotlin", fileExtensions(".kt", ".kts")),
    JAVASCRIPT("javascript", "JavaScript", fileExtensions(".js", ".jsx")),
    TYPESCRIPT("typescript", "TypeScript", fileExtensions(".ts", ".tsx")),
    GO("go", "Go", fileExtensions(".go")),
    PYTHON("python", "Python", fileExtensions(".py")),
    PHP("php", "PHP", fileExtensions(".php", ".php3", ".php4", ".php5", ".phtml")),
    C("c", "C", fileExtensions(".c", ".h")),
    C_PLUS_PLUS("c++", "C++", fileExtensions(".cpp")),
    C_SHARP("c#", "C#", fileExtensions(".cs", ".csx")),
    SQL("sql", "SQL", fileExtensions(".sql")),
    RUST("rust", "Rust", fileExtensions(".rs")),
    RUBY("ruby", "Ruby", fileExtensions(".rb", ".ru")),
    SCALA("scala", "Scala", fileExtensions(".scala", ".sc")),
    GROOVY("groovy", "Groovy", fileExtensions(".groovy")),
    ;

    companion object {
        /**
         * Normalizes the input and each entry's id the same way, then returns the first match in
         * declaration order, or null when no entry matches.
         */
        fun forId(id: String): Language? {
            val normalizedId = id.normalize()
            return Language.values()
                .find { it.id.normalize() == normalizedId }
        }

        /**
         * Adds a leading dot when the normalized input lacks one, then checks every entry's
         * normalized extensions. No extension appears in two entries, so at most one language can
         * match; null means the extension is unknown.
         */
        fun forFileExtension(extension: String): Language? {
            val normalizedExt = extension.normalizeExtension()
            return Language.values()
                .find { language ->
                    language.fileExtensions.any { fileExtension ->
                        fileExtension.normalize() == normalizedExt
                    }
                }
        }

        private fun String.normalizeExtension(): String {
            val normalized = this.normalize()
            return if (normalized.startsWith(EXTENSION_SEPARATOR)) normalized else "$EXTENSION_SEPARATOR$normalized"
        }

        /**
         * A const val is inlined at compile time, so placing it after normalizeExtension has no
         * effect.
         */
        private const val EXTENSION_SEPARATOR: String = "."
    }
}
