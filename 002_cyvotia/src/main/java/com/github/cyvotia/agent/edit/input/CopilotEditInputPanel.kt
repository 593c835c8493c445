/*
 * Builds the edit-mode input panel. A vertical splitter puts the working-set panel above the text
 * area, and a toolbar below holds the mode selector, the model picker, the undo/restore button and
 * the send/stop button. Submitting hands the content, the current session and the selected model
 * to EditUserMessageListener. Lock and unlock listeners on the session manager swap the stop and
 * send buttons, but only for the session this controller currently holds. Typed text is copied
 * into the project's CopilotChatInputManager and read back when the panel is added to a component
 * hierarchy, so earlier text is restored.
 */
package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.edit.message.UndoRestoreAction
import com.github.cyvotia.agent.edit.session.EditSessionController
import com.github.cyvotia.agent.input.CopilotChatInputManager
import com.github.cyvotia.chat.input.ChatModeComboBox
import com.github.cyvotia.chat.input.CopilotChatInputToolBarPanel
import com.github.cyvotia.chat.input.CopilotInputBorderFocusListener
import com.github.cyvotia.chat.input.ModelPickPanel
import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.input.SendStopActionButtonPanel
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.platform.utils.getOpenFiles
import com.github.cyvotia.style.Style
import com.intellij.openapi.components.service
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.OnePixelSplitter
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.event.DocumentEvent

class CopilotEditInputPanel(
    private val editSessionController: EditSessionController,
    copilotModelService: CopilotModelService,
) : JPanel(BorderLayout()) {
    /**
     * A project-level service, so the stored input text is not tied to this panel instance.
     */
    private val inputManager = editSessionController.editSessionManager.project.service<CopilotChatInputManager>()
    /**
     * The trailing lambda runs on submission. It reads modelPickPanel, which is declared further
     * down, but only when a message is sent, after construction has finished.
     */
    val textInputArea = CopilotEditInputTextArea(editSessionController,
        onClear = ::clearInput,
        onAddAllOpenFiles = ::addAllOpenFiles) { content ->
        EditUserMessageListener.onUserMessage(content, editSessionController.getSession(), modelPickPanel.selectedModel())
    }
    val workingSetPanel = CopilotEditInputWorkingSetPanel(editSessionController)
    private val focusedBorder = BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(12, 12, 12, 12),
        CopilotInputBorderFocusListener.focusBorder
    )
    private val unfocusedBorder = BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(12, 12, 12, 12),
        CopilotInputBorderFocusListener.unfocusedBorder
    )
    /**
     * Stop both unlocks the session and stops its active responses, in that order.
     */
    private val sendButtonPanel = SendStopActionButtonPanel(
        sendAction = { textInputArea.getEditInputController().submit() },
        stopAction = {
            editSessionController.unlockSession()
            editSessionController.stopActiveResponses()
        },
    )
    private val modelPickPanel = ModelPickPanel(copilotModelService, null, ModelScope.EDIT_PANEL)
    val undoRestoreAction = UndoRestoreAction(editSessionController)
    private val leftPanel = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
        isOpaque = false
        // With the custom agent flag on, the mode selector comes from ChatModeService and is cast
        // to ComboBox. Otherwise a ChatModeComboBox is built for the project.
        this.add(if (FeatureFlagManager.isCustomAgentEnabled()) {
            editSessionController.editSessionManager.project.service<ChatModeService>().createComboBox() as ComboBox<*>
        } else {
            ChatModeComboBox(editSessionController.editSessionManager.project)
        })
        this.add(this@CopilotEditInputPanel.modelPickPanel)
    }
    private val rightPanel = JPanel(FlowLayout()).apply {
        isOpaque = false
        this.add(undoRestoreAction.button)
        this.add(sendButtonPanel, FlowLayout(10, 5, 5))
    }
    /**
     * The right cell sits in column 1 with weightx 1.0, so it takes all spare width and anchors
     * east. This pushes undo and send to the right edge, while the left cell (weight 0) keeps its
     * preferred width.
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
        border = Style.Borders.chatInputControlPanelBorder
    }
    private val textAreaWrapper = CopilotEditInputPanelWrapper(textInputArea)
    private val contentPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(textAreaWrapper)
    }
    /**
     * The true argument stacks the two components vertically. The working set starts at 0.3 of the
     * height, and the string is the key the proportion is stored under.
     */
    private val splitter = OnePixelSplitter(true, "copilot.edit.input.splitter", 0.3f).apply {
        this.firstComponent = workingSetPanel
        this.secondComponent = contentPanel
        this.setHonorComponentsMinimumSize(true)
    }

    init {
        isOpaque = false

        // Both listeners sit on the shared session manager, so each returns early unless the
        // event's session is this controller's. The send button is given a check on whether the
        // text is non-empty.
        editSessionController.editSessionManager.addUnlockListener { session ->
            if (editSessionController.getSession() != session) {
                return@addUnlockListener
            }
            sendButtonPanel.showSendButton { textInputArea.getText().isNotEmpty() }
        }
        editSessionController.editSessionManager.addLockListener { session ->
            if (editSessionController.getSession() != session) {
                return@addLockListener
            }
            sendButtonPanel.showStopButton()
        }

        // While the session is locked, edits leave the stop button alone. Only an unlocked session
        // re-shows send and re-runs the non-empty check.
        textInputArea.document.whenTextChanged {
            if (editSessionController.editSessionManager.isUnlocked(editSessionController.getSession())) {
                sendButtonPanel.showSendButton { textInputArea.getText().isNotEmpty() }
            }
        }

        textInputArea.addFocusListener(
            CopilotInputBorderFocusListener(
                this,
                { border = focusedBorder },
                { border = unfocusedBorder }
            )
        )

        add(JPanel().also { bottomSection -> // Use a wrapper panel so we can stack the input and toolbar
            bottomSection.apply {
                layout = BoxLayout(bottomSection, BoxLayout.Y_AXIS)
                isOpaque = false

                add(splitter)
                add(bottomPanel)
            }
        }, BorderLayout.CENTER)

        // The initial border is the focused one only if the panel already owns focus. After that,
        // the text area's focus listener switches it.
        border = if(isFocusOwner) {
            focusedBorder
        } else unfocusedBorder

        // Every document change is copied into inputManager, which addNotify reads back.
        textInputArea.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                inputManager.setInput(textInputArea.getText())
            }
        })
    }

    /**
     * Reloads the stored text each time the panel becomes displayable.
     */
    override fun addNotify() {
        super.addNotify()
        textInputArea.setText(inputManager.getInput())
    }

    /**
     * Passed to the text area as onClear; it empties both the text and the working-set items.
     */
    internal fun clearInput() {
        textInputArea.setText("")
        workingSetPanel.workingSetViewModel.clearItems()
    }

    internal fun addAllOpenFiles() {
        // Each file returned by getOpenFiles for this project is added to the working set in turn.
        getOpenFiles(editSessionController.editSessionManager.project).forEach { file -> workingSetPanel.workingSetViewModel.addItem(file!!) }
    }

    /**
     * Delegates to the model picker.
     */
    fun loadModel() {
        modelPickPanel.loadModel()
    }
}
