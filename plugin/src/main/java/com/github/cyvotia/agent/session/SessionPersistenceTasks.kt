/*
 * Background tasks of the session controller that write its changes to the session persistence.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.session.persistence.PersistedAgentTurn
import com.intellij.openapi.vfs.VirtualFile

/**
 * Only the turn is handed to the store here; no session id is passed alongside it.
 */
internal suspend fun persistTurn(controller: CopilotAgentSessionController, turn: PersistedAgentTurn) =
    controller.persistenceService.persistTurn(turn)

internal suspend fun CopilotAgentSessionController.deleteRequest(request: CopilotAgentMessage) {
    // The turn is looked up by the controller's own session id; a request without a turnId leaves
    // the store unchanged.
    request.turnId?.let { persistenceService.deleteTurn(session.id, it) }
}

/**
 * The store's working-set entry is keyed by the passed session's id, not the receiver's session,
 * and gets only the item's file.
 */
internal suspend fun CopilotAgentSessionController.syncWorkingSetItem(session: CopilotAgentSession, item: WorkingSetItem) =
    persistenceService.addToWorkingSet(session.id, item.file)

internal suspend fun CopilotAgentSessionController.syncFileRemoval(session: CopilotAgentSession, file: VirtualFile) =
    persistenceService.removeFromWorkingSet(session.id, file)

/**
 * The file's pending content is recorded so a later restore can compare it with the document's
 * text.
 */
internal suspend fun CopilotAgentSessionController.syncFileChange(
    session: CopilotAgentSession, file: VirtualFile, state: WorkingSetItemState.PendingChanges,
) = persistenceService.markItemUpdated(session.id, file, state.content)

/**
 * Marks the file resolved under the passed session's id.
 */
internal suspend fun CopilotAgentSessionController.syncFileNoChange(session: CopilotAgentSession, file: VirtualFile, state: WorkingSetItemState) =
    persistenceService.markItemResolved(session.id, file)
