/*
 * Models every possible outcome of asking the user to confirm a tool call. Because the interface
 * is sealed, a `when` over it can cover all cases, and each answer the user gives carries a
 * project.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.intellij.openapi.project.Project

sealed interface UserToolConfirmationDecision {

    /**
     * Nullable only for TimedOut; every other case narrows it to a non-null Project.
     */
    val project: Project?

    data class Accepted(override val project: Project) : UserToolConfirmationDecision
    data class AcceptedToolForSession(
        override val project: Project,
        val mcpServerName: String,
        val mcpToolName: String
    ) : UserToolConfirmationDecision
    data class AcceptedToolGlobally(
        override val project: Project,
        val mcpServerName: String,
        val mcpToolName: String
    ) : UserToolConfirmationDecision
    data class AcceptedServerForSession(override val project: Project, val mcpServerName: String) : UserToolConfirmationDecision
    data class AcceptedServerGlobally(override val project: Project, val mcpServerName: String) : UserToolConfirmationDecision
    data class Dismissed(override val project: Project) : UserToolConfirmationDecision
    /**
     * A singleton, because a timeout carries no project or tool data.
     */
    data object TimedOut : UserToolConfirmationDecision {
        override val project: Project? = null
    }
}
