/*
 * Records whether a session name came from the user or from Copilot, with a string value for each.
 */
package com.github.cyvotia.agent.session

enum class CopilotAgentSessionNameSource(val value: String) {
    USER("user"),
    COPILOT("copilot"),
    ;

    val isUser get() = this == USER
    val isNotUser get() = !isUser

    val isCopilot get() = this == COPILOT
    val isNotCopilot get() = !isCopilot
}
