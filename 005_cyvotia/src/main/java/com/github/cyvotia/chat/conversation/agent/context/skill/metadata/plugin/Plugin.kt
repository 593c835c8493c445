/*
 * Maps each supported language plugin to the IDE plugin identifier string used to look it up.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin

enum class Plugin(val id: String) {
    GO("org.jetbrains.plugins.go"),
    JAVA("com.intellij.java"),
    KOTLIN("org.jetbrains.kotlin"),
    PYTHON("Pythonid"),
    PYTHON_COMMUNITY("PythonCore"),
}
