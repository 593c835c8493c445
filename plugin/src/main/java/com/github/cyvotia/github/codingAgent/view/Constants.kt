/*
 * Holds shared values for the Coding Agent view: timing, localized messages, tooltip limits, menu
 * labels and status labels. The localized strings are plain vals, not const, so CopilotBundle
 * resolves each one when the object is first initialized, and they stay fixed afterwards.
 */
package com.github.cyvotia.github.codingAgent.view

import com.github.cyvotia.CopilotBundle

/**
 * Constants for the Coding Agent feature
 */
object Constants {
    // Polling intervals
    const val POLLING_INTERVAL_MS = 60000L
    /**
     * 10000 ms is 10 seconds; unlike the Long polling interval, this value is an Int.
     */
    const val NOTIFICATION_TIMEOUT_MS = 10000

    // UI Messages
    val LOADING_FILES_MESSAGE = CopilotBundle.get("codingAgent.loadingFiles")
    val LOADING_JOBS_MESSAGE = CopilotBundle.get("codingAgent.loadingJobs")
    val NO_FILES_MESSAGE = CopilotBundle.get("codingAgent.noFiles")
    val FAILED_TO_LOAD_PREFIX = CopilotBundle.get("codingAgent.failedToLoadPrefix")
    val NO_JOBS_MESSAGE = CopilotBundle.get("codingAgent.noJobs")
    val DRAFT_PREFIX = CopilotBundle.get("codingAgent.draftPrefix")

    // Tooltip constraints
    const val TOOLTIP_MAX_LENGTH = 100
    const val TOOLTIP_WIDTH = 300
    /**
     * Three characters appended when a tooltip is shortened to TOOLTIP_MAX_LENGTH.
     */
    const val TOOLTIP_ELLIPSIS = "..."

    // Context menu actions
    val MENU_OPEN_IN_BROWSER = CopilotBundle.get("codingAgent.menu.openInBrowser")
    val MENU_CANCEL_JOB = CopilotBundle.get("codingAgent.menu.cancelJob")

    // Status messages
    val STATUS_IN_PROGRESS = CopilotBundle.get("codingAgent.status.inProgress")
    val STATUS_DONE = CopilotBundle.get("codingAgent.status.done")
    val STATUS_ERROR = CopilotBundle.get("codingAgent.status.error")
    val STATUS_NOT_COPILOT_ISSUE = CopilotBundle.get("codingAgent.status.notCopilotIssue")
    val STATUS_UNKNOWN = CopilotBundle.get("codingAgent.status.unknown")

    // Tree structure
    const val TREE_DUMMY_CHILD = " "
}
