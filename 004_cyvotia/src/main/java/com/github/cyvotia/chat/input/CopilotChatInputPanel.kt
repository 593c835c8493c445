/*
 * Builds the chat input box as a three-row grid: the text area on top, a wrapping row of
 * file-reference chips in the middle, and a toolbar below. The toolbar has an add-reference button
 * on the left and, on the right, a Send or Stop button chosen by card. The session manager's lock
 * and unlock listeners switch that card, but only for this panel's own session. Text edits
 * re-check whether Send is enabled while the session is unlocked. Adding and removing references
 * runs through invokeLater, so the Swing changes happen on the event dispatch thread.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.references.ReferenceComponent
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.actionButton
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

    /**
     * The same card names are used in add and show, so both must match or show switches nothing.
     */
    companion object {
        private const val STOP = "Stop"
        private const val SEND = "Send"
    }

    /**
     * The onSubmit lambda reads chatSessionController.session each time it runs, so the message
     * goes to the session current at submit time.
     */
    val textInputArea = CopilotChatInputTextArea(
        chatSessionController = chatSessionController,
        onSubmit = { UserMessageListener.onUserMessage(it, chatSessionController.session, null) }
    )

    private val sendAction = SendMessageAction(textInputArea)
    /**
     * Send starts disabled; only showSendButton enables it, and only when the text is not empty.
     */
    private val sendActionComponent = actionButton(sendAction).apply { isEnabled = false }
    private val stopAction = StopAction(chatSessionController)
    private val stopActionComponent = actionButton(stopAction)
    /**
     * CardLayout shows one card at a time, and the first card added (Send) is the one visible at
     * start.
     */
    private val buttonPanel = JPanel(CardLayout()).apply {
        isOpaque = false
        add(sendActionComponent, SEND)
        add(stopActionComponent, STOP)
    }

    private val bottomPanel = CopilotChatInputToolBarPanel().also { toolbarPanel ->
        toolbarPanel.add(buttonPanel, BorderLayout.EAST)
        // This panel is passed as the component that the reference popup is shown against.
        toolbarPanel.add(actionButton(AddReferenceAction(this, chatSessionController)), BorderLayout.WEST)
        toolbarPanel.isOpaque = true
        toolbarPanel.border = Style.Borders.chatInputControlPanelBorder
    }

    private val referencesPanel = JPanel(WrapLayout(FlowLayout.LEFT, 4, 4)).apply {
        border = Style.Borders.referencesPanelBorder
    }

    init {
        isOpaque = false
        // The reference row stays hidden until the first chip is added.
        referencesPanel.isEnabled = false
        referencesPanel.isVisible = false

        // The manager's listeners fire for any session, so events for other sessions are ignored
        // here.
        chatSessionController.chatSessionManager.addUnlockListener { session ->
            if (chatSessionController.session != session)
                return@addUnlockListener
            showSendButton()
        }
        chatSessionController.chatSessionManager.addLockListener { session ->
            if (chatSessionController.session != session)
                return@addLockListener
            showStopButton()
        }
        // While the session is locked, typing does not bring Send back, so Stop stays in place.
        textInputArea.document.whenTextChanged {
            if (chatSessionController.chatSessionManager.isUnlocked(chatSessionController.session)) {
                showSendButton()
            }
        }

        border = CopilotInputBorderFocusListener.unfocusedBorder
        textInputArea.addFocusListener(CopilotInputBorderFocusListener(this))
        // Only this row sets weightx, so the single column takes the extra width and every row
        // fills it.
        add(textInputArea, GridBagConstraints().apply {
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.CENTER
            weightx = 1.0
            gridx = 0
            gridy = 0
        })
        add(referencesPanel, GridBagConstraints().apply {
            gridx = 0
            gridy = 1
            fill = GridBagConstraints.HORIZONTAL
        })
        add(bottomPanel, GridBagConstraints().apply {
            gridx = 0
            gridy = 2
            fill = GridBagConstraints.HORIZONTAL
        })
    }

    private fun showStopButton() {
        (buttonPanel.layout as CardLayout).show(buttonPanel, STOP)
        buttonPanel.isEnabled = true
        stopActionComponent.isEnabled = true
    }

    private fun showSendButton() {
        (buttonPanel.layout as CardLayout).show(buttonPanel, SEND)
        // isNotEmpty counts whitespace, so " " enables Send, while "" disables both the card panel
        // and the button.
        val value = textInputArea.text.isNotEmpty()
        buttonPanel.isEnabled = value
        sendActionComponent.isEnabled = value
    }

    /**
     * Adds an explicit file reference to the chat input.
     */
    fun addExplicitReference(project: Project, virtualFile: VirtualFile) {
        // Adds one chip per call, so adding the same file twice shows two chips.
        ApplicationManager.getApplication().invokeLater {
            referencesPanel.add(ReferenceComponent(virtualFile, project))
            referencesPanel.isEnabled = true
            referencesPanel.isVisible = referencesPanel.isEnabled
            referencesPanel.revalidate()
            referencesPanel.repaint()
        }
    }

    fun removeExplicitReference(referenceComponent: ReferenceComponent) {
        ApplicationManager.getApplication().invokeLater {
            referencesPanel.remove(referenceComponent)
            // Visibility follows whether any chips are left, so removing the last one hides the
            // row again.
            referencesPanel.isEnabled = referencesPanel.components.isNotEmpty()
            referencesPanel.isVisible = referencesPanel.isEnabled
            referencesPanel.revalidate()
            referencesPanel.repaint()
        }
    }


}
