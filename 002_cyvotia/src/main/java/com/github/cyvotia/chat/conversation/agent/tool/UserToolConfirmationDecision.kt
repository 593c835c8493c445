/*
 * The user's answer to a tool confirmation is either Accepted or Dismissed, and each carries the
 * project it applies to.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.intellij.openapi.project.Project

/**
 * User decision for tool confirmation
 */
sealed interface UserToolConfirmationDecision {
    val project: Project

    data class Accepted(override val project: Project) : UserToolConfirmationDecision
    data class Dismissed(override val project: Project) : UserToolConfirmationDecision
}
