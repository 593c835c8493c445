/*
 * Publishes the agent input panel's current state as IntelliJ UI data. Each snapshot reads the
 * model selected for the panel's model scope, the project-wide context items, whether the current
 * file is shown, and an agent slug derived from the typed text, then writes each under its agent
 * data key.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.session.InputHistory
import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.model.toModelId
import com.github.cyvotia.model.UserSelectedModelService
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * Input panel for the agent. Exposes the selected model, context items,
 * current-file flag and agent slug of the current input as UI data.
 */
internal class CopilotAgentInputPanel(
    project: Project,
    coroutineScope: CoroutineScope,
    initialInput: String? = null,
    inputHistory: InputHistory<List<ContextItem>>,
    messageBus: CopilotMessageBus,
) : CopilotAgentInputPanelBase(project, coroutineScope, initialInput, inputHistory, messageBus), UiDataProvider {

    /**
     * The shared components are built here, in the constructor, so snapshots can later read
     * contextPanel and textInputArea.
     */
    init {
        // Initialize common components
        initializeCommonComponents()
    }

    override fun uiDataSnapshot(sink: DataSink) {
        val inputPanelContextService = project.service<CopilotAgentInputContextService>()
        val userSelectedModelService = project.service<UserSelectedModelService>()
        val selectedModel = userSelectedModelService.getSelectedModel(modelScope)
        // Published as null when no model is selected for this scope.
        sink[CopilotAgentDataKeys.MODEL_ID] = selectedModel?.toModelId()
        // toList() publishes a separate list from the current value.
        sink[CopilotAgentDataKeys.CONTEXT_ITEMS] = inputPanelContextService.contextItems.value.toList()
        sink[CopilotAgentDataKeys.INCLUDE_CURRENT_FILE] = contextPanel.isCurrentFileShown
        // Recomputed from the current text on every snapshot.
        sink[CopilotAgentDataKeys.AGENT_SLUG] = RemoteAgent.slugFromUserMessage(textInputArea.text)
    }

}
