package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin

/**
 * Enumeration of IntelliJ platform plugins used by the application.
 *
 * Each plugin is identified by its unique IntelliJ platform plugin ID.
 *
 * @property id The IntelliJ platform plugin ID string
 */
enum class Plugin(val id: String) {
    /**
     * IntelliJ IDE Plugin ID for the Go language plugin.
     */
    GO("org.jetbrains.plugins.go"),

    /**
     * IntelliJ IDE Plugin ID for the official JetBrains Java language plugin.
     */
    JAVA("com.intellij.java"),

    /**
     * IntelliJ IDE Plugin ID for the official JetBrains Kotlin language plugin.
     */
    KOTLIN("org.jetbrains.kotlin"),

    /**
     * IntelliJ IDE Plugin ID for the official JetBrains Python language plugin.
     */
    PYTHON("Pythonid"),

    /**
     * IntelliJ IDE Plugin ID for the Python Community Edition plugin.
     */
    PYTHON_COMMUNITY("PythonCore"),

    /**
     * IntelliJ IDE Plugin ID for the bundled YAML plugin.
     */
    YAML("org.jetbrains.plugins.yaml"),

    /**
     * IntelliJ IDE Plugin ID for the bundled Markdown plugin.
     */
    MARKDOWN("org.intellij.plugins.markdown")
}
