/*
 * Builds the chat input area as a three-row grid: the text area on top, a wrapping row of explicit
 * file references that stays hidden while empty, and a toolbar with an add-reference button on the
 * left and a send/stop button on the right. Lock and unlock listeners on the session manager,
 * filtered to this controller's session, swap the stop and send buttons. Text edits refresh the
 * send button only while the session is unlocked. Reference changes are queued with invokeLater,
 * so they run later on the UI thread rather than before the caller returns.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.references.ReferenceComponent
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.SessionController
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.actionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.WrapLayout
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.JPanel

class CopilotChatInputPanel(private val chatSessionController: ChatSessionController) : JPanel(GridBagLayout()) {
    private val referencesPanel = JPanel(WrapLayout(FlowLayout.LEFT, 4, 4)).apply {
        border = Style.Borders.referencesPanelBorder
    }
    /**
     * The first lambda handles send and the second handles stop; stop unlocks the session before
     * stopping active responses, and casts the controller to SessionController to reach
     * stopActiveResponses.
     */
    private val buttonPanel = SendStopActionButtonPanel(
        {
            // textInputArea is declared below, but this lambda only reads it when the button is
            // clicked, after construction has finished.
            textInputArea.chatInputController.submit()
        },
        {
            chatSessionController.unlockSession()
            (chatSessionController as SessionController).stopActiveResponses()
        }
    )

    /**
     * Submitted text is handed to UserMessageListener together with this controller's session.
     */
    val textInputArea: CopilotChatInputTextArea = CopilotChatInputTextArea(chatSessionController, onSubmit = {
        UserMessageListener.onUserMessage(it, chatSessionController.session, null)
    })
    /**
     * Both panel borders wrap their line in the same 12-pixel empty padding, so a focus change
     * swaps only the line.
     */
    private val focusedBorder = BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(12, 12, 12, 12),
        CopilotInputBorderFocusListener.focusBorder
    )
    private val unfocusedBorder = BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(12, 12, 12, 12),
        CopilotInputBorderFocusListener.unfocusedBorder
    )

    private val bottomPanel = CopilotChatInputToolBarPanel().apply {
        add(buttonPanel, BorderLayout.EAST)
        // Inside apply, plain this is the toolbar, so the label is needed to pass the input panel
        // itself to the action.
        add(
            actionButton(AddReferenceAction(this@CopilotChatInputPanel, chatSessionController)),
            BorderLayout.WEST
        )
        isOpaque = true
        border = Style.Borders.chatInputControlPanelBorder
    }

    init {
        isOpaque = false
        // Initially hidden
        referencesPanel.isEnabled = false
        referencesPanel.isVisible = false

        // button state management
        chatSessionController.chatSessionManager.addUnlockListener {
            // Lock and unlock events for other sessions are ignored.
            if (chatSessionController.session == it) {
                // The predicate is true only while the text area holds at least one character.
                buttonPanel.showSendButton {
                    textInputArea.text.isNotEmpty()
                }
            }
        }

        chatSessionController.chatSessionManager.addLockListener {
            if (chatSessionController.session == it) {
                buttonPanel.showStopButton()
            }
        }

        textInputArea.document.whenTextChanged {
            // While the session is locked, typing leaves the stop button in place.
            if (chatSessionController.chatSessionManager.isUnlocked(chatSessionController.session)) {
                buttonPanel.showSendButton {
                    textInputArea.text.isNotEmpty()
                }
            }
        }

        // add uniform border
        textInputArea.addFocusListener(
            CopilotInputBorderFocusListener(
                this,
                focusGainedAction = { border = focusedBorder },
                focusLostAction = { border = unfocusedBorder }
            )
        )

        add(textInputArea, GridBagConstraints().apply {
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.CENTER
            // Only this row has horizontal weight, so it claims the panel's extra width; the rows
            // below fill the same column.
            weightx = 1.0
            gridx = 0
            gridy = 0
        })

        // explicit references row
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

        // The starting border is chosen once here; later changes come only from the focus listener
        // on the text area.
        border = if (isFocusOwner) {
            focusedBorder
        } else {
            unfocusedBorder
        }
    }

    /**
     * Each call appends a new ReferenceComponent; adding the same file twice shows it twice.
     */
    fun addExplicitReference(project: Project, virtualFile: VirtualFile) {
        ApplicationManager.getApplication().invokeLater {
            referencesPanel.apply {
                add(ReferenceComponent(virtualFile, project))

                isEnabled = true
                isVisible = isEnabled

                revalidate()
                repaint()
            }
        }
    }

    fun removeExplicitReference(referenceComponent: ReferenceComponent) {
        ApplicationManager.getApplication().invokeLater {
            referencesPanel.apply {
                remove(referenceComponent)
                // The row stays visible while any reference remains, and removing the last one
                // hides it again.
                isEnabled = components.isNotEmpty()
                isVisible = isEnabled

                revalidate()
                repaint()
            }
        }
    }

    fun removeAllReferences() {
        ApplicationManager.getApplication().invokeLater {
            referencesPanel.apply {
                // Clears every reference and hides the row in one step, unlike
                // removeExplicitReference, which hides it only once it is empty.
                removeAll()
                isEnabled = false
                isVisible = false

                revalidate()
                repaint()
            }
        }
    }
}
