/*
 * Lets the user register a custom model for one provider and saves it through BYOKModelService.
 * The form is built in createCenterPanel during init(): a required model ID, Azure-only deployment
 * URL and API key rows, an optional display name and two capability checkboxes. On Save,
 * doOKAction launches a coroutine in the caller's scope that reads the form, saves the model and
 * records it in addedModel. The dialog closes only after the save returns; on failure an error
 * message is shown and the dialog stays open.
 */
package com.github.cyvotia.chat.input.byok

import com.github.cyvotia.chat.conversation.agent.rpc.command.BYOKModelCapabilities
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKModel
import com.github.cyvotia.model.BYOKModelService
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.scale.JBUIScale
import java.util.concurrent.CancellationException
import javax.swing.Action
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPasswordField
import javax.swing.JTextField
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BYOKAddModelDialog(
    private val project: Project,
    private val coroutineScope: CoroutineScope,
    private val providerName: String,
) : DialogWrapper(project, true) {

    // Resolved lazily so the modality is taken from the dialog's root pane once it exists
    private val uiContext: CoroutineContext by lazy {
        Dispatchers.EDT + ModalityState.stateForComponent(rootPane).asContextElement()
    }

    private lateinit var modelIdField: JTextField
    private lateinit var modelNameField: JTextField
    private lateinit var deploymentUrlField: JTextField
    private lateinit var apiKeyField: JPasswordField
    /**
     * Set only after saveModel returns without throwing, so it stays null if the dialog is
     * cancelled or the save fails.
     */
    var addedModel: BYOKModel? = null

    /**
     * Looked up on every access instead of being cached in a field.
     */
    private val byokService: BYOKModelService
        get() = service<BYOKModelService>()

    init {
        title = "Add Model - $providerName"
        // Width is scaled for HiDPI screens and the current height is kept. init() then builds the
        // panel, which assigns the lateinit fields.
        setSize(JBUIScale.scale(580), size.height)
        init()
    }

    override fun createCenterPanel(): JComponent = panel {
        row("Model ID: *") {
            modelIdField = textField()
                .validationOnApply { field ->
                    if (field.text.isBlank()) error("Model ID is required") else null
                }
                .align(AlignX.FILL)
                .component
        }

        // For providers other than "Azure" these two fields are never assigned. Any read of them
        // must sit behind the same providerName check, as in doOKAction, or it throws
        // UninitializedPropertyAccessException.
        if (providerName == "Azure") {
            row("Deployment URL: *") {
                deploymentUrlField = textField()
                    .validationOnApply { field ->
                        if (field.text.isBlank()) error("Deployment URL is required") else null
                    }
                    .align(AlignX.FILL)
                    .component
            }
            row("API Key: *") {
                apiKeyField = passwordField()
                    .validationOnApply { field ->
                        if (field.password.isEmpty()) error("API Key is required") else null
                    }
                    .align(AlignX.FILL)
                    .component
            }
        }

        // Optional. In doOKAction an empty value falls back to the model ID, but whitespace-only
        // text is kept as entered.
        row("Model Friendly Display Name:") {
            modelNameField = textField()
                .align(AlignX.FILL)
                .component
        }

        // Both capability checkboxes start selected, so a model is saved as supporting tools and
        // vision unless the user unticks them.
        row {
            toolCallingSwitch =
                checkBox("Support Tool Calling")
                    .selected(true)
                    .component
        }

        row {
            visionSwitch =
                checkBox("Support Vision")
                    .selected(true)
                    .component
        }
    }


    /**
     * Declared after the panel but assigned while createCenterPanel runs inside init(), before any
     * action can fire.
     */
    private lateinit var toolCallingSwitch: JCheckBox
    private lateinit var visionSwitch: JCheckBox


    override fun getOKAction(): Action {
        val okAction = super.getOKAction()
        // Only the button label changes; the action still triggers doOKAction.
        okAction.putValue(Action.NAME, "Save")
        return okAction
    }

    override fun doOKAction() {
        // The save runs in the supplied scope rather than blocking the click, so the dialog stays
        // open until the coroutine closes it.
        coroutineScope.launch {
            // Run validations in EDT
            withContext(uiContext) {
                modelIdField.validate()
                if (providerName == "Azure") {
                    deploymentUrlField.validate()
                    apiKeyField.validate()
                }
            }
            try {
                // Save the model
                val displayName = modelNameField.text.takeIf { it.isNotEmpty() } ?: modelIdField.text
                val supportsToolCall = toolCallingSwitch.isSelected
                val supportsVision = visionSwitch.isSelected
                val capabilities = BYOKModelCapabilities(
                    displayName,
                    supportsToolCall = supportsToolCall,
                    supportsVision = supportsVision
                )
                val modelId = modelIdField.text
                // For Azure, the URL and key are passed only when non-empty, otherwise null. Other
                // providers always get null for both.
                byokService.saveModel(
                    providerName,
                    modelId,
                    true,
                    true,
                    if (providerName == "Azure") deploymentUrlField.text.takeIf { it.isNotEmpty() } else null,
                    if (providerName == "Azure") {
                        // The password char array is joined into a single String. An empty array
                        // yields null.
                        apiKeyField.password.takeIf { it.isNotEmpty() }?.joinToString("")
                    } else null,
                    capabilities
                )
                // Mirrors the values just saved, with configured and enabled both true, so callers
                // can use the model without reloading it.
                addedModel = BYOKModel(
                    id = modelIdField.text,
                    providerId = providerName,
                    configured = true,
                    enabled = true,
                    deploymentUrl = if (providerName == "Azure") deploymentUrlField.text.takeIf { it.isNotEmpty() } else null,
                    capabilities = capabilities

                )

                // Closes the dialog with the OK exit code. This has to run on the EDT with the
                // dialog's modality, hence uiContext.
                withContext(uiContext) {
                    super.doOKAction()
                }
            } catch (e: Exception) {
                // Every exception, cancellation included, is reported to the user. Afterwards,
                // only CancellationException is rethrown so coroutine cancellation still
                // propagates. Other errors are swallowed and leave the dialog open for another
                // try.
                withContext(uiContext) {
                    Messages.showErrorDialog(
                        project,
                        "Failed to save model: ${e.message}",
                        "Save Model Error"
                    )
                }
                if (e is CancellationException) {
                    throw e
                }
            }
        }
    }
}
