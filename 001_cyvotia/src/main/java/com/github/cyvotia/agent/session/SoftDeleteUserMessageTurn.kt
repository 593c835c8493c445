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
