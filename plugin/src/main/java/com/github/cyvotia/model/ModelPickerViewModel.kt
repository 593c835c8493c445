/*
 * Gives a model picker, for one ModelScope, the list of models and the selected model as
 * StateFlows read from the application CompositeModelService and the project
 * UserSelectedModelService, and writes selections back to the project service. It also publishes
 * action links driven by feature flags. Flag values from the message bus and from
 * FeatureFlagManager go into one StateFlow, and a collector turns each value into a new link list.
 * The BYOK link opens a manage-models dialog on the EDT, and only one dialog is kept open at a
 * time.
 */
package com.github.cyvotia.model

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.input.byok.BYOKManageModelsDialog
import com.github.cyvotia.featureflags.CopilotFeatureFlags
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.components.ActionLink
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ModelPickerViewModel(
    private val project: Project,
    private val coroutineScope: CoroutineScope,
    val scope: ModelScope
) {
    // user visible model list
    val models: StateFlow<List<CopilotModel>> = getModelService().getModels().get(scope)
    val selectedModel: StateFlow<CopilotModel?> = getUserSelectedModelService().getSelectedModelState(scope)

    // Action links
    private val byokConfigureActionLink: ActionLink by lazy { createActionLink() }
    private val _actionLinks = MutableStateFlow<List<ActionLink>>(emptyList())
    val actionLinks: StateFlow<List<ActionLink>> = _actionLinks.asStateFlow()

    // Feature flags
    private val _featureFlags = MutableStateFlow<CopilotFeatureFlags?>(null)
    /**
     * Holds the open dialog so a second click brings it to the front instead of opening another.
     * The close callback resets it to null.
     */
    private var byokConfigureDialog: BYOKManageModelsDialog? = null

    init {
        // Observe feature flag changes and update action links
        coroutineScope.launch {
            // This collect never finishes, so it runs until coroutineScope is cancelled. The first
            // value is null, which gives an empty list.
            _featureFlags.collect { flags ->
                val links = mutableListOf<ActionLink>()
                if (flags?.isBYOKEnabled() == true) {
                    links.add(byokConfigureActionLink)
                }
                _actionLinks.value = links
            }
        }
        // Subscribe to feature flag changes
        application.messageBus.connect(coroutineScope).subscribe(
            CopilotFeatureFlagsListener.TOPIC,
            CopilotFeatureFlagsListener { flags ->
                _featureFlags.value = flags
            },
        )

        // Seeds the current flags so links appear before any change is broadcast.
        _featureFlags.value = FeatureFlagManager.getFeatureFlags()
    }

    private fun getModelService(): CompositeModelService {
        return service<CompositeModelService>()
    }

    private fun getUserSelectedModelService(): UserSelectedModelService {
        return project.service<UserSelectedModelService>()
    }

    fun selectModel(model: CopilotModel) {
        getUserSelectedModelService().setSelectedModel(scope, model)
    }

    private fun createActionLink(): ActionLink {
        return ActionLink(CopilotBundle.get("copilot.model.comboBox.byok.manageModels")) {
            // Dialogs must be created and shown on the EDT, but the click callback may not already
            // run there.
            coroutineScope.launch(Dispatchers.EDT) {
                openManageModelsDialog()
            }
        }
    }

    private fun openManageModelsDialog() {
        if (byokConfigureDialog?.isShowing == true) {
            // If the dialog is already open, focus it
            byokConfigureDialog?.toFront()
            return
        }

        val dialog = BYOKManageModelsDialog(project, coroutineScope)
        byokConfigureDialog = dialog
        dialog.setOnCloseCallback {
            byokConfigureDialog = null
        }
        dialog.show()
    }
}
