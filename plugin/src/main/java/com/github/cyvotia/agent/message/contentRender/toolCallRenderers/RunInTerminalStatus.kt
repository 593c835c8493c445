/*
 * States a run_in_terminal call moves through: awaiting confirmation, running, then ending as
 * succeeded, failed or cancelled.
 */
package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

/**
 * Status for run_in_terminal tool calls
 */
enum class RunInTerminalStatus {
    PENDING_CONFIRMATION, // Waiting for user confirmation
    RUNNING, // Command is executing
    SUCCESS, // Command completed successfully
    FAILED, // Command failed or encountered an error
    CANCELLED, // Command was cancelled
}
