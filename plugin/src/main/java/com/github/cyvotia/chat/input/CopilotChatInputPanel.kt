/*
 * Assembles the chat input from three stacked rows: the text area, a reference chip row that stays
 * hidden while empty, and a toolbar with the add-reference button on the left and a send/stop card
 * on the right. Submitting text forwards it to `UserMessageListener` with the controller's current
 * session and no follow-up. Lock and unlock events from the shared session manager are filtered to
 * this controller's session and flip the card between stop and send. Text edits refresh the send
 * button only while the session is unlocked. References are added and removed on the UI thread,
 * and the row hides again once it empties.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.context.references.components.FileReferenceComponent
import com.github.cyvotia.context.references.components.ReferenceComponent
import com.github.cyvotia.context.references.components.ReferenceType
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.actionButton
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.WrapLayout
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JPanel

class CopilotChatInputPanel(
    private val chatSessionController: ChatSessionController,
) : JPanel(GridBagLayout()) {

    val textInputArea: CopilotChatInputTextArea

    private val sendAction: SendMessageAction
    private val sendActionComponent: ActionButton
    private val stopAction: StopAction
    private val stopActionComponent: ActionButton
    private val buttonPanel: JPanel
    private val bottomPanel: CopilotChatInputToolBarPanel
    private val referencesPanel: JPanel

    init {
        // Both the send button and the text area's own submit path end in this callback.
        textInputArea = CopilotChatInputTextArea(chatSessionController) { message ->
            UserMessageListener.onUserMessage(
                message,
                chatSessionController.session,
                null,
            )
        }

        sendAction = SendMessageAction { textInputArea.submit() }
        sendActionComponent = sendAction.actionButton().apply {
            // The input starts empty, so send starts disabled. `showSendButton` re-enables it once
            // text exists.
            isEnabled = false
        }

        stopAction = StopAction { chatSessionController.stopActiveResponses() }
        stopActionComponent = stopAction.actionButton()

        // A CardLayout shows only one button at a time, and the first card added (send) is the one
        // shown initially.
        buttonPanel = JPanel(CardLayout()).apply {
            isOpaque = false
            add(sendActionComponent, SEND)
            add(stopActionComponent, STOP)
        }

        bottomPanel = CopilotChatInputToolBarPanel().apply {
            layout = BorderLayout()
            add(buttonPanel, BorderLayout.EAST)
            // The reference popup is anchored to this whole input panel, not to the toolbar
            // button.
            add(AddReferenceAction(this@CopilotChatInputPanel, chatSessionController).actionButton(), BorderLayout.WEST)
            isOpaque = true
            // This replaces the border that the toolbar's own init block assigned.
            border = Style.Borders.ChatInputControlPanelBorder
        }

        referencesPanel = JPanel(WrapLayout(FlowLayout.LEFT, 4, 4)).apply {
            border = Style.Borders.ReferencesPanelBorder
        }

        isOpaque = false

        referencesPanel.let {
            // The row stays hidden until `addExplicitReference` adds the first chip.
            it.isEnabled = false
            it.isVisible = false
        }

        chatSessionController.chatSessionManager.addUnlockListener {
            // The manager is shared across sessions, so events for any other session are ignored
            // here.
            if (chatSessionController.session != it) {
                return@addUnlockListener
            }
            showSendButton()
        }
        chatSessionController.chatSessionManager.addLockListener {
            if (chatSessionController.session != it) {
                return@addLockListener
            }
            showStopButton()
        }
        textInputArea.document.whenTextChanged {
            // While the session is locked, the stop card must stay visible. Without this check,
            // typing during a response would swap it back to send.
            if (!chatSessionController.chatSessionManager.isUnlocked(chatSessionController.session)) {
                return@whenTextChanged
            }
            showSendButton()
        }

        // The initial border matches the unfocused state. The listener below swaps it whenever the
        // text area gains or loses focus.
        border = CopilotInputBorderFocusListener.unfocusedBorder
        textInputArea.addFocusListener(CopilotInputBorderFocusListener(this))

        add(
            textInputArea,
            GridBagConstraints().apply {
                fill = GridBagConstraints.HORIZONTAL
                anchor = GridBagConstraints.CENTER
                // Only the text area has horizontal weight, so the other rows rely on HORIZONTAL
                // fill for their width.
                weightx = 1.0
                gridx = 0
                gridy = 0
            },
        )

        add(
            referencesPanel,
            GridBagConstraints().apply {
                gridx = 0
                gridy = 1
                fill = GridBagConstraints.HORIZONTAL
            },
        )

        add(
            bottomPanel,
            GridBagConstraints().apply {
                gridx = 0
                gridy = 2
                fill = GridBagConstraints.HORIZONTAL
            },
        )
    }

    private fun showStopButton() {
        buttonPanel.let {
            val cl = it.layout as CardLayout
            cl.show(it, STOP)
        }
        buttonPanel.isEnabled = true
        stopActionComponent.isEnabled = true
    }

    private fun showSendButton() {
        buttonPanel.let {
            val cl = it.layout as CardLayout
            cl.show(it, SEND)
            // Empty text disables both the card panel and the send button. For example, clearing
            // "hi" while unlocked leaves send shown but disabled.
            buttonPanel.isEnabled = textInputArea.text.isNotEmpty()
            sendActionComponent.isEnabled = textInputArea.text.isNotEmpty()
        }
    }

    fun addExplicitReference(project: Project, virtualFile: VirtualFile) {
        // The Swing mutation is queued onto the event dispatch thread, so callers may invoke this
        // from any thread.
        ApplicationManager.getApplication().invokeLater {
            referencesPanel.add(FileReferenceComponent(virtualFile, project, ReferenceType.CHAT))
            referencesPanel.isEnabled = true
            referencesPanel.isVisible = referencesPanel.isEnabled
            referencesPanel.revalidate()
            referencesPanel.repaint()
        }
    }

    fun removeExplicitReference(referenceComponent: ReferenceComponent) {
        ApplicationManager.getApplication().invokeLater {
            referencesPanel.remove(referenceComponent)

            val components = referencesPanel.components
            // Visibility follows the remaining child count, so removing the last chip hides the
            // row again.
            referencesPanel.isEnabled = components.isNotEmpty()
            referencesPanel.isVisible = referencesPanel.isEnabled
            referencesPanel.revalidate()
            referencesPanel.repaint()
        }
    }

    companion object {
        private const val STOP = "Stop"
        private const val SEND = "Send"
    }
}
