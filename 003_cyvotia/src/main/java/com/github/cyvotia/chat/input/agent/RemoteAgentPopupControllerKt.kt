/*
 * Exposes a function named like a class, so callers create a remote agent popup as if by
 * constructor; it only forwards its arguments to AgentPopupController, with the
 * RemoteAgentInputProcessor value used when none is passed.
 */
@file:JvmName("RemoteAgentPopupControllerKt")

package com.github.cyvotia.chat.input.agent

import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.input.PopupController
import javax.swing.JTextArea

fun RemoteAgentPopupController(
    parentComponent: JTextArea,
    remoteAgentService: RemoteAgentService,
    remoteAgentInputProcessor: RemoteAgentInputProcessor = RemoteAgentInputProcessor,
    onSelected: (RemoteAgentListItem) -> Unit,
): PopupController<RemoteAgentListItem> {
    return AgentPopupController(
        parentComponent,
        remoteAgentService,
        remoteAgentInputProcessor,
        onSelected
    )
}
