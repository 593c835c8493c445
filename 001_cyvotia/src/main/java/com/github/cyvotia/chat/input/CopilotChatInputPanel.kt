/*
 * Builds the chat input area: a text area on top, then a wrapping row of file reference chips,
 * then a toolbar with an add-reference button, an optional project-context checkbox and a
 * send/stop button. The session manager's lock and unlock events switch the toolbar button to stop
 * or send, but only for the session this panel's controller holds. Typing brings the send button
 * back while that session is unlocked. The reference row stays hidden while empty. Every add or
 * remove is queued on the UI thread with invokeLater, so changes run in the order they were
 * requested.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.references.ReferenceComponent
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.github.feature.FeatureFlagService
import com.github.cyvotia.github.feature.ifProjectContextEnabled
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
import javax.swing.JCheckBox
import javax.swing.JPanel

class CopilotChatInputPanel(
    private val chatSessionController: ChatSessionController,
    remoteAgentService: RemoteAgentService
) : JPanel(GridBagLayout()) {
    /**
     * The skills lambda reads projectContextCheckbox only when it is called, so the checkbox state
     * at that moment decides what is excluded. The message callback passes no attached files or
     * context supplier, and it takes the controller's current session at call time.
     */
    val textInputArea = CopilotChatInputTextArea(
        chatSessionController,
        remoteAgentService,
        ignoredSkillsProvider = {
            // If Project Context is checked, return emptyList() to include everything.
            // If unchecked, return the Project Context skill ID to exclude it.
            if (projectContextCheckbox.isSelected) emptyList() else listOf(CopilotBundle.get("copilot.chat.input.project.context.id"))
        },
        onSubmit = { content: String, providedIgnoredSkills: List<String> ->
            UserMessageListener.onUserMessage(
                content = content,
                session = chatSessionController.session,
                attachedFiles = null,
                contextSupplier = null,
                ignoredSkills = providedIgnoredSkills
            )
        }
    )

    /**
     * Both borders use the same 12px empty padding, so the panel keeps its size when focus moves
     * and only the inner border changes.
     */
    private val focusedBorder = BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(12, 12, 12, 12),
        CopilotInputBorderFocusListener.getFocusBorder()
    )

    private val unfocusedBorder = BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(12, 12, 12, 12),
        CopilotInputBorderFocusListener.getUnfocusedBorder()
    )

    /**
     * Stop unlocks the session and then stops active responses. Send uses the same submit call
     * that the unlock and typing handlers in init attach.
     */
    private val buttonPanel = SendStopActionButtonPanel(
        onSend = {
            textInputArea.chatInputController.submit()
        },
        onStop = {
            chatSessionController.unlockSession()
            chatSessionController.stopActiveResponses()
        }
    )

    /**
     * The checkbox starts selected, so the default is to exclude no skills.
     */
    internal val projectContextCheckbox = JCheckBox(CopilotBundle.get("copilot.chat.input.project.context.checkbox.text")).apply {
        isOpaque = false
        isSelected = true
        toolTipText = CopilotBundle.get("copilot.chat.input.project.context.checkbox.tooltip")
    }

    private val leftPanel = JPanel().apply {
        isOpaque = false
        add(actionButton(AddReferenceAction(this@CopilotChatInputPanel, chatSessionController)))
        // When the feature flag is off, the checkbox is never shown and stays selected, so the
        // skills lambda always returns an empty list.
        FeatureFlagService.ifProjectContextEnabled {
            add(projectContextCheckbox)
        }
    }

    private val bottomPanel = CopilotChatInputToolBarPanel().apply {
        add(buttonPanel, BorderLayout.EAST)
        add(leftPanel, BorderLayout.WEST)
        isOpaque = true
        border = Style.Borders.chatInputControlPanelBorder
    }

    /**
     * The left-aligned WrapLayout with 4px gaps moves chips onto new lines instead of widening the
     * panel.
     */
    private val referencesPanel = JPanel(WrapLayout(FlowLayout.LEFT, 4, 4)).apply {
        border = Style.Borders.referencesPanelBorder
    }

    init {
        isOpaque = false

        // The row starts hidden. Its enabled flag is kept equal to its visibility by the reference
        // methods below.
        referencesPanel.isEnabled = false
        referencesPanel.isVisible = false

        // The manager reports events for any session, so events for other sessions are ignored
        // here.
        chatSessionController.chatSessionManager.addUnlockListener { session ->
            if (chatSessionController.session != session) return@addUnlockListener

            buttonPanel.showSendButton {
                textInputArea.chatInputController.submit()
            }
        }

        chatSessionController.chatSessionManager.addLockListener { session ->
            if (chatSessionController.session != session) return@addLockListener

            buttonPanel.showStopButton()
        }

        // when user is typing within the textinput text
        textInputArea.document.whenTextChanged {
            // The send button is shown only while the session is unlocked, so typing during a
            // locked response keeps the stop button.
            if (chatSessionController.chatSessionManager.isUnlocked(chatSessionController.session)) {
                buttonPanel.showSendButton {
                    textInputArea.chatInputController.submit()
                }
            }
        }

        // The focus listener swaps the border of this outer panel, not the text area's border.
        textInputArea.addFocusListener(CopilotInputBorderFocusListener(this, { border = focusedBorder }, { border = unfocusedBorder }))
        val textInputPanel = CopilotChatInputPanelWrapper(textInputArea)

        // Only row 0 has weightx 1.0, so the text input takes extra horizontal space. Rows 1 and 2
        // only fill the width they are given.
        val multiLineConstraints = GridBagConstraints().apply {
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.CENTER
            weightx = 1.0
            gridx = 0
            gridy = 0
        }
        add(textInputPanel, multiLineConstraints)

        // Add referencesPanel between textInputArea and bottomPanel
        val referencesPanelConstraints = GridBagConstraints().apply {
            gridx = 0
            gridy = 1
            fill = GridBagConstraints.HORIZONTAL
        }
        add(referencesPanel, referencesPanelConstraints)

        val gbc = GridBagConstraints()
        gbc.gridx = 0
        gbc.gridy = 2
        gbc.fill = GridBagConstraints.HORIZONTAL

        add(bottomPanel, gbc)

        // This picks the starting border once. After that, only the focus listener changes it.
        border = if (isFocusOwner) focusedBorder else unfocusedBorder
    }

    fun addExplicitReference(project: Project, virtualFile: VirtualFile) {
        ApplicationManager.getApplication().invokeLater {
            val referenceComponent = ReferenceComponent(virtualFile, project)
            referencesPanel.add(referenceComponent)
            // The layout is revalidated before the repaint so the new chip gets a size and
            // position, which may wrap it onto a new line.
            referencesPanel.isEnabled = true
            referencesPanel.isVisible = referencesPanel.isEnabled
            referencesPanel.revalidate()
            referencesPanel.repaint()
        }
    }

    fun removeExplicitReference(referenceComponent: ReferenceComponent) {
        ApplicationManager.getApplication().invokeLater {
            referencesPanel.remove(referenceComponent)
            // Visibility follows the remaining chip count. With two chips, removing one leaves
            // one, and the row stays shown. Removing the last one leaves zero, and the row hides.
            val hasComponents = referencesPanel.components.isNotEmpty()
            referencesPanel.isEnabled = hasComponents
            referencesPanel.isVisible = referencesPanel.isEnabled
            referencesPanel.revalidate()
            referencesPanel.repaint()
        }
    }

    fun removeAllReferences() {
        ApplicationManager.getApplication().invokeLater {
            // All chips are cleared and the row is hidden at once, which returns the panel to its
            // starting state.
            referencesPanel.removeAll()
            referencesPanel.isEnabled = false
            referencesPanel.isVisible = false
            referencesPanel.revalidate()
            referencesPanel.repaint()
        }
    }
}
