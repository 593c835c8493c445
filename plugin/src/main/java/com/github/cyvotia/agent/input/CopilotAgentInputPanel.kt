/*
 * Chat input panel that publishes its current state to the IDE data context whenever a snapshot is
 * taken. This state is the selected model id, the context files and selections, whether the
 * current file is shown, and an agent slug parsed from the typed text. Components are set up by
 * the shared base initializer at construction.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.chat.session.InputHistory
import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.model.toModelId
import com.github.cyvotia.model.UserSelectedModelService
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import kotlinx.coroutines.CoroutineScope

class CopilotAgentInputPanel(
    project: Project,
    coroutineScope: CoroutineScope,
    initialInput: String? = null,
    inputHistory: InputHistory,
    messageBus: CopilotMessageBus
) : CopilotAgentInputPanelBase(project, coroutineScope, initialInput, inputHistory, messageBus),
    UiDataProvider {

    init {
        // uiDataSnapshot reads contextPanel and textInputArea, so this setup runs in init.
        initializeCommonComponents()
    }

    override fun uiDataSnapshot(sink: DataSink) {
        val modelService = project.service<UserSelectedModelService>()
        // The model is resolved on every snapshot for modelScope, so a changed selection shows at
        // the next snapshot; no selected model gives a null MODEL_ID.
        val currentModel = modelService.getSelectedModel(modelScope)
        val modelId = currentModel?.toModelId()
        sink.set(CopilotAgentDataKeys.MODEL_ID, modelId)

        sink.set(CopilotAgentDataKeys.CONTEXT_FILES, contextPanel.files)
        sink.set(CopilotAgentDataKeys.CONTEXT_SELECTIONS, contextPanel.selectionReferences)
        sink.set(CopilotAgentDataKeys.INCLUDE_CURRENT_FILE, contextPanel.isCurrentFileShown())
        // The slug is derived from the current input text each time, so editing the text changes
        // it.
        sink.set(CopilotAgentDataKeys.AGENT_SLUG, RemoteAgent.slugFromInput(textInputArea.text))
    }
}
