package com.github.cyvotia.agent.input

import com.intellij.openapi.components.Service

/**
 * Keeps the draft of the project's chat input, so it survives the input panel being rebuilt.
 */
@Service(Service.Level.PROJECT)
class CopilotChatInputManager {
    @Volatile
    private var input: String = ""

    fun getInput(): String = input

    fun setInput(text: String) {
        input = text
    }
}
