/*
 * Builds the one-row input bar of an inline chat: an icon, a text input, a model picker and a
 * send/stop button, laid out left to right. Typing updates the prompt template popup and, while
 * the session is unlocked, refreshes the send button. Submitting goes through ChatInputController,
 * whose onExecuteRequest callback builds the query and response messages, shows the response
 * component in the owning InlineChatComponent, locks the session and runs the request. The last
 * submitted text is kept so that the response's retry action can send it again through the same
 * path.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.input.ChatInputController
import com.github.cyvotia.chat.input.ModelPickPanel
import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.input.PromptTemplatePopupController
import com.github.cyvotia.chat.input.SendStopActionButtonPanel
import com.github.cyvotia.chat.input.prompt.templates.PromptTemplateScope
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.message.CopilotMessageComponent
import com.github.cyvotia.chat.message.RetryMessage
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.session.CodeEditProgressHandler
import com.github.cyvotia.chat.session.CopilotMessageComponentProgressHandler
import com.github.cyvotia.chat.session.EphemeralChatSessionController
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.chat.user.Users
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.observable.util.whenTextChanged

import java.awt.GridBagConstraints
import java.awt.GridBagLayout

import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Inline chat input and model picker.
 */
class InlineChatInputPanel(
    val inlineChatComponent: InlineChatComponent,
    val persistenceService: ChatSessionPersistenceService,
    val editor: Editor,
    private val log: Logger = GitHubLogger(InlineChatInputPanel::class.java),
) : JPanel(GridBagLayout()) {

    /**
     * Created with this panel while the panel is still being constructed; the popup controller and
     * the ChatInputController below share this one input component.
     */
    val inputComponent = InlineChatInputComponent(this)
    /**
     * Written on each executed request and read only by retryMessage; while it is still null,
     * retry does nothing.
     */
    private var lastUserMessage: String? = null

    /**
     * Only templates with Inline scope are offered. Picking one replaces the whole input, so a
     * template with id fix leaves the text /fix.
     */
    private val promptTemplatePopupController = PromptTemplatePopupController(
        inputComponent = inputComponent,
        scopeFilter = listOf(PromptTemplateScope.Inline),
        onSelect = { template -> inputComponent.text = "/${template.id}" },
    )

    /**
     * These lambdas read chatInputController only when a button is clicked, which is after
     * construction, so that property can be declared further down.
     */
    val buttonPanel = SendStopActionButtonPanel(
        onSend = { chatInputController.submit() },
        onStop = { chatInputController.stop() }
    ).apply {
        border = BorderFactory.createEmptyBorder(8, 0, 8, 8)
    }

    /**
     * selectedModel() is read again for each request, so a model change applies to the next
     * submission.
     */
    val modelPickPanel = ModelPickPanel(CopilotModelService(), persistenceService, ModelScope.INLINE)

    val chatSessionController = EphemeralChatSessionController(this)

    /**
     * fileContextProvider returns an empty list, so no file context is supplied from here. Each
     * submission replaces whatever the inline chat shows with a new response component. The
     * session is locked before executeRequest, so text edits stop swapping the stop button for
     * send. Both progress handlers get the same response component. editor.project!! throws if the
     * editor has no project.
     */
    private val chatInputController: ChatInputController = ChatInputController(
        inputComponent = inputComponent,
        sessionController = chatSessionController,
        promptTemplatePopupController = promptTemplatePopupController,
        fileContextProvider = { emptyList() },
        onExecuteRequest = { content, ignoredSkills ->
            // Store user message in case it needs to be retried
            lastUserMessage = content

            // Add user and response message elements
            val messageToSend = ChatMessage(
                messageType = ChatMessageType.QUERY,
                content = content,
                modelRequest = modelPickPanel.selectedModel(),
                ignoredSkills = ignoredSkills
            )

            val copilotMessage = ChatMessage(
                messageType = ChatMessageType.RESPONSE,
                author = Users.copilotUser
            )

            val responseMessageComponent = CopilotMessageComponent(
                chatMessage = copilotMessage,
                retryMessage = RetryMessage { retryMessage() },
                conversationService = chatSessionController.conversationService,
                project = editor.project!!,
                isStaticMode = false,
                color = Style.Colors.GREY_3,
                enableMessageFilter = true,
                isEphemeralMode = true
            )

            inlineChatComponent.setContent(responseMessageComponent)

            chatSessionController.lockSession()
            chatSessionController.executeRequest(
                messageToSend, listOf(
                    CopilotMessageComponentProgressHandler(responseMessageComponent, chatSessionController),
                    CodeEditProgressHandler(responseMessageComponent, editor)
                )
            )
        }
    )

    // layout constraints
    private val iconConstraints = GridBagConstraints().apply {
        gridx = 0
        gridy = 0
        fill = GridBagConstraints.NONE
        anchor = GridBagConstraints.NORTHEAST
    }

    /**
     * This is the only cell with a non-zero weightx, so it takes all the extra width while the
     * other cells keep their preferred sizes.
     */
    private val inputConstraints = GridBagConstraints().apply {
        gridx = 1
        gridy = 0
        fill = GridBagConstraints.HORIZONTAL
        anchor = GridBagConstraints.CENTER
        weightx = 1.0
    }

    private val modelPickConstraints = GridBagConstraints().apply {
        gridx = 2
        gridy = 0
        fill = GridBagConstraints.NONE
        anchor = GridBagConstraints.EAST
    }

    private val sendButtonConstraints = GridBagConstraints().apply {
        gridx = 3
        gridy = 0
        fill = GridBagConstraints.NONE
        anchor = GridBagConstraints.EAST
        anchor = GridBagConstraints.NORTHEAST
    }

    init {
        // Without an opaque background, whatever lies behind the panel shows through.
        isOpaque = false

        add(JLabel(CopilotIcons.COPILOT).apply {
            border = BorderFactory.createEmptyBorder(11, 8, 11, 0)
        }, iconConstraints)

        add(inputComponent, inputConstraints)
        add(modelPickPanel, modelPickConstraints)
        add(buttonPanel, sendButtonConstraints)

        inputComponent.document.whenTextChanged {
            // Update text and handle template detection
            val currentText = inputComponent.text
            promptTemplatePopupController.updateState(currentText)

            // Don't want to alter the behavior of the stop button if the session is locked.
            if (chatSessionController.isUnlocked(chatSessionController.session)) {
                // This runs only while the session is unlocked. It passes a predicate that is true
                // only for non-empty input.
                buttonPanel.showSendButton {
                    inputComponent.text.isNotEmpty()
                }
            }
        }
    }

    /**
     * Fills the input with the last sent text and calls submit(), which goes back through
     * onExecuteRequest; that stores the text again and replaces the previous response. Any
     * exception is logged as a warning and not rethrown.
     */
    private fun retryMessage() {
        try {
            lastUserMessage?.let {
                editor.contentComponent.requestFocusInWindow()
                inputComponent.text = it
                chatInputController.submit()
            }
        } catch (e: Exception) {
            log.warn("Failed to retry message", e)
        }
    }
}
