package com.github.cyvotia.github.codingAgent

/**
 * The coding agent's work state on a pull request, as the agent reports it.
 */
enum class CopilotWorkingStatus {
    IN_PROGRESS,
    DONE,
    ERROR,
    NOT_COPILOT_ISSUE,
}
