package com.github.cyvotia.chat.input.agent

import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.input.PopupController
import javax.swing.JTextArea

/**
 * Creates a [PopupController] for managing the list of remote agents on top of a parent component.
 *
 * @param parentComponent The component the popup will be shown above
 * @param remoteAgentService Service for retrieving remote agents
 * @param onSelected Callback invoked when an agent is selected from the list
 * @return An implementation of [PopupController] for remote agents
 */
fun RemoteAgentPopupController(
    parentComponent: JTextArea,
    remoteAgentService: RemoteAgentService,
    onSelected: (RemoteAgentListItem) -> Unit,
): PopupController<RemoteAgentListItem> = AgentPopupController(
    parentComponent = parentComponent,
    remoteAgentService = remoteAgentService,
    remoteAgentInputProcessor = RemoteAgentInputProcessor,
    onSelected = onSelected,
)
