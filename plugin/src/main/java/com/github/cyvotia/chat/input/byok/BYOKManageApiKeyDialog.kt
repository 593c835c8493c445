/*
 * Shows a modal dialog that asks for one provider's API key and saves it through the BYOK model
 * service. When Save is pressed, a coroutine on the supplied scope stores the key, then closes the
 * dialog on the EDT. If saving fails, it shows an error message and the dialog stays open.
 */
package com.github.cyvotia.chat.input.byok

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
import com.intellij.ui.scale.JBUIScale
import java.util.concurrent.CancellationException
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JPasswordField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class BYOKManageApiKeyDialog(
    val project: Project,
    private val coroutineScope: CoroutineScope,
    private val providerName: String
) : DialogWrapper(project, true) {
    private lateinit var apiKeyField: JPasswordField

    // EDT context bound to this dialog's modality, resolved on first use
    private val uiContext: CoroutineContext by lazy {
        // Binding the EDT dispatch to the root pane's modality state lets these UI steps run while
        // the modal dialog is still showing.
        Dispatchers.EDT + ModalityState.stateForComponent(rootPane).asContextElement()
    }

    private val byokService: BYOKModelService
        get() = service()

    init {
        title = "Manage API Key - $providerName"
        setSize(JBUIScale.scale(500), size.height)
        // init() builds the panel through createCenterPanel, which assigns apiKeyField before
        // doOKAction can read it.
        init()
    }

    override fun createCenterPanel(): JComponent = panel {

        row("API Key: *") {
            apiKeyField = passwordField().validationOnApply {
                // Returning null marks the field valid, and an empty key keeps Save from
                // proceeding.
                if (it.password.isEmpty()) error("API Key is required") else null
            }.align(AlignX.FILL).component
        }
    }

    override fun getOKAction(): Action {
        val okAction = super.getOKAction()
        okAction.putValue(Action.NAME, "Save")
        return okAction
    }

    override fun doOKAction() {
        coroutineScope.launch {
            val apiKey = apiKeyField.password.joinToString("")
            try {
                byokService.saveApiKey(providerName, apiKey)

                withContext(uiContext) {
                    // The dialog closes only after the save has succeeded.
                    super.doOKAction()
                }
            } catch (e: Exception) {
                withContext(uiContext) {
                    Messages.showErrorDialog(
                        project,
                        "Failed to save API Key, please try again.",
                        "Save API Key Error"
                    )
                }
                // The error dialog also appears on cancellation, and then the exception is
                // rethrown so the coroutine still ends as cancelled.
                if (e is CancellationException) throw e
            }
        }
    }
}
