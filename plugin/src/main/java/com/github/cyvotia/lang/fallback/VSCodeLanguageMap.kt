package com.github.cyvotia.lang.fallback

import com.intellij.lang.Language

/**
 * Maps IDE language ids to the language ids the agent expects (the ids VS Code uses), for the
 * languages whose ids differ from their lowercased IDE id. A dialect without its own entry takes
 * the id of its base language.
 */
object VSCodeLanguageMap {
    private val idsByLanguageId: Map<String, String> = mapOf(
        "TEXT" to "plaintext",
        "JAVA" to "java",
        "kotlin" to "kotlin",
        "Python" to "python",
        "JavaScript" to "javascript",
        "ECMAScript 6" to "javascript",
        "JSX Harmony" to "javascriptreact",
        "TypeScript" to "typescript",
        "TypeScript JSX" to "typescriptreact",
        "JSON" to "json",
        "JSON5" to "json5",
        "yaml" to "yaml",
        "XML" to "xml",
        "HTML" to "html",
        "XHTML" to "html",
        "CSS" to "css",
        "SCSS" to "scss",
        "SASS" to "sass",
        "LESS" to "less",
        "Markdown" to "markdown",
        "Shell Script" to "shellscript",
        "Go" to "go",
        "Rust" to "rust",
        "ObjectiveC" to "cpp",
        "C#" to "csharp",
        "Ruby" to "ruby",
        "PHP" to "php",
        "Groovy" to "groovy",
        "Scala" to "scala",
        "SQL" to "sql",
        "Properties" to "properties",
        "TOML" to "toml",
        "Dockerfile" to "dockerfile",
        "Swift" to "swift",
        "Dart" to "dart",
        "Lua" to "lua",
        "Jupyter" to "jupyter",
        "Makefile" to "makefile",
        "PowerShell" to "powershell",
        "Vue" to "vue",
        "Svelte" to "svelte",
        "Perl" to "perl",
        "R" to "r",
        "Haskell" to "haskell",
        "Elixir" to "elixir",
        "Erlang" to "erlang",
        "Clojure" to "clojure",
        "F#" to "fsharp",
        "TeX" to "latex",
    )

    /**
     * Returns the agent's id for [language], or null when the language has no known mapping (the
     * caller then falls back to the lowercased IDE id).
     */
    @JvmStatic
    fun getId(language: Language): String? {
        var current: Language? = language
        while (current != null) {
            idsByLanguageId[current.getID()]?.let { return it }
            current = current.baseLanguage
        }
        return null
    }
}
