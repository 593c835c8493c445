/*
 * Builds the edit-mode input area: a vertical splitter with the working-set panel above a wrapped
 * text area, and a toolbar below holding the chat-mode and model pickers, the undo/restore button
 * and a send/stop button. Typed text is mirrored into the project's input manager on every change
 * and reloaded from it whenever the panel is attached. Lock and unlock listeners on the shared
 * edit session manager switch between the stop and send buttons. Sending passes the text, the
 * session and the model selected at that moment to EditUserMessageListener, while stopping unlocks
 * the session and then stops active responses.
 */
package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.edit.message.UndoRestoreAction
import com.github.cyvotia.agent.edit.session.EditSessionController
import com.github.cyvotia.agent.input.CopilotChatInputManager
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.input.CopilotChatInputToolBarPanel
import com.github.cyvotia.chat.input.CopilotInputBorderFocusListener
import com.github.cyvotia.chat.input.SendStopActionButtonPanel
import com.github.cyvotia.model.ModelPickerFactory
import com.github.cyvotia.model.ModelScope
import com.github.cyvotia.model.UserSelectedModelService
import com.github.cyvotia.model.toModelId
import com.github.cyvotia.platform.utils.getOpenFiles
import com.github.cyvotia.style.Style
import com.intellij.openapi.components.service
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.openapi.project.Project
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.OnePixelSplitter

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.event.DocumentEvent

/**
 * A panel on which users can input messages, adjust scope, and view the current status of the relevant file(s)
 */
class CopilotEditInputPanel(private val editSessionController: EditSessionController) : JPanel(BorderLayout()) {

    /**
     * Read through the controller on each access rather than stored in a field.
     */
    private val project: Project
        get() = editSessionController.editSessionManager.project

    private val inputManager: CopilotChatInputManager = project.service<CopilotChatInputManager>()

    /**
     * selectedModel is evaluated inside the lambda, so each send uses the model selected when it
     * is sent; with no selection, modelId is null.
     */
    val textInputArea: CopilotEditInputTextArea = CopilotEditInputTextArea(
        editSessionController,
        onClearInput = ::clearInput,
        onAddAllOpenFiles = ::addAllOpenFiles,
        sendUserMessage = { content ->
            EditUserMessageListener.onUserMessage(
                userMessageText = content,
                session = editSessionController.session,
                modelId = selectedModel?.toModelId()
            )
        }
    )

    val workingSetPanel: CopilotEditInputWorkingSetPanel =
        CopilotEditInputWorkingSetPanel(editSessionController)

    private val focusedBorder = BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(12, 12, 12, 12),
        CopilotInputBorderFocusListener.focusBorder
    )
    private val unfocusedBorder = BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(12, 12, 12, 12),
        CopilotInputBorderFocusListener.unfocusedBorder
    )

    /**
     * The first lambda handles send and delegates to the text area's controller. The second
     * handles stop, unlocking the session before stopping its responses.
     */
    private val sendButtonPanel = SendStopActionButtonPanel(
        {
            textInputArea.editInputController.submit()
        },
        {
            editSessionController.unlockSession()
            editSessionController.stopActiveResponses()
        }
    )

    /**
     * Uses the same ModelScope.EditPanel as selectedModel, so the choice made in this picker is
     * what sends read back.
     */
    private val modelPicker = project.service<ModelPickerFactory>().createModelPicker(ModelScope.EditPanel)
    val undoRestoreAction = UndoRestoreAction(editSessionController)

    private val leftPanel = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
        isOpaque = false
        add(project.service<ChatModeService>().createComboBox())
        add(modelPicker)
    }

    private val rightPanel = JPanel(FlowLayout()).apply {
        isOpaque = false
        add(undoRestoreAction.getButton())
        add(sendButtonPanel, FlowLayout(10, 5, 5))
    }

    private val selectedModel: CopilotModel?
        get() = project.service<UserSelectedModelService>().getSelectedModel(ModelScope.EditPanel)

    /**
     * weightx 1.0 gives this cell all spare horizontal width and anchors it EAST, so the right
     * group sits at the far edge; the left cell's weightx 0.0 keeps it at natural width on the
     * west.
     */
    private val rightBottomPanelConstraints = GridBagConstraints().apply {
        fill = GridBagConstraints.NONE
        anchor = GridBagConstraints.EAST
        weightx = 1.0
        gridwidth = 1
        gridx = 1
        gridy = 0
        ipadx = 9
    }

    private val leftBottomPanelConstraints = GridBagConstraints().apply {
        fill = GridBagConstraints.NONE
        anchor = GridBagConstraints.WEST
        weightx = 0.0
        gridwidth = 1
        gridx = 0
        gridy = 0
        ipadx = 9
    }

    private val bottomPanel = CopilotChatInputToolBarPanel().apply {
        add(leftPanel, leftBottomPanelConstraints)
        add(rightPanel, rightBottomPanelConstraints)
        isOpaque = true
        background = Style.Colors.InputArea.Background
    }

    private val textAreaWrapper = CopilotEditInputPanelWrapper(textInputArea)

    /**
     * Reporting the wrapper's minimum lets the splitter, which honours component minimums, stop
     * before squeezing the text area below it.
     */
    private val contentPanel = object : JPanel() {
        init {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(textAreaWrapper)
        }

        override fun getMinimumSize(): Dimension = textAreaWrapper.minimumSize
    }

    /**
     * The true argument stacks the two components vertically, and the initial 0.3 proportion gives
     * the working set the upper part.
     */
    private val splitter = OnePixelSplitter(true, "copilot.edit.input.splitter", 0.3f).apply {
        firstComponent = workingSetPanel
        secondComponent = contentPanel
        setHonorComponentsMinimumSize(true)
    }

    /**
     * Runs each time the panel joins a displayable hierarchy, restoring the stored draft; the
     * assignment also fires the document listener, which writes the same text back.
     */
    override fun addNotify() {
        super.addNotify()

        textInputArea.text = inputManager.getInput()
    }

    /**
     * Emptying the text triggers the document listener, so the stored draft is cleared too.
     */
    private fun clearInput() {
        textInputArea.text = ""
        workingSetPanel.workingSetViewModel.clearItems()
    }

    private fun addAllOpenFiles() {
        // Each entry is asserted non-null with !!, so a null entry throws before it can be added.
        getOpenFiles(editSessionController.editSessionManager.project).forEach { file ->
            workingSetPanel.workingSetViewModel.addItem(file!!)
        }
    }

    init {
        isOpaque = false

        // The manager is shared by all sessions, so events for any other session are ignored.
        editSessionController.editSessionManager.addUnlockListener { session ->
            if (editSessionController.session != session) return@addUnlockListener

            // Post-generation, show the send button
            sendButtonPanel.showSendButton {
                textInputArea.text.isNotEmpty()
            }
        }

        editSessionController.editSessionManager.addLockListener { session ->
            if (editSessionController.session != session) return@addLockListener

            // While generation is active, show the stop button
            sendButtonPanel.showStopButton()
        }

        // Only refreshes while unlocked, so typing during generation leaves the stop button in
        // place.
        textInputArea.document.whenTextChanged {
            if (editSessionController.editSessionManager.isUnlocked(editSessionController.session)) {
                sendButtonPanel.showSendButton { textInputArea.text.isNotEmpty() }
            }
        }

        // Both borders wrap the focus or unfocused line in 12-pixel empty padding, and the
        // listener swaps between them.
        textInputArea.addFocusListener(
            CopilotInputBorderFocusListener(
                this,
                { border = focusedBorder },
                { border = unfocusedBorder }
            )
        )

        val mainPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            add(splitter) // Working Set + Text Input Area go here
            add(bottomPanel) // Chat mode and model pickers, undo/restore and send/stop buttons go here
        }

        add(mainPanel, BorderLayout.CENTER)

        // The focus listener reacts only to later focus changes, so the starting border is chosen
        // from the current focus state.
        border = if (isFocusOwner) focusedBorder else unfocusedBorder

        // Fires for programmatic changes as well as typing, keeping the input manager's copy equal
        // to the text area.
        textInputArea.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                inputManager.setInput(textInputArea.text)
            }
        })
    }
}
