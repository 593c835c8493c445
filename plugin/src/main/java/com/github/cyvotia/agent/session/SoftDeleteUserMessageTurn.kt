/*
 * Marks one turn of the controller's session as soft-deleted in persistence; a null id does
 * nothing.
 */
package com.github.cyvotia.agent.session

internal suspend fun CopilotAgentSessionController.softDeleteUserMessageTurn(turnId: String?) {
    if (turnId != null) {
        persistenceService.softDeleteTurn(session.id, turnId)
    }
}

internal suspend fun removeUserMessageTask(turnId: String?, controller: CopilotAgentSessionController) =
    controller.softDeleteUserMessageTurn(turnId)

internal suspend fun restoreToMessageTask(turnIds: Set<String>, controller: CopilotAgentSessionController) =
    turnIds.forEach { controller.softDeleteUserMessageTurn(it) }
