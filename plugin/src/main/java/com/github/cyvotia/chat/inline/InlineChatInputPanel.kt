/*
 * Builds the single-row input bar for inline chat: a Copilot icon, a text field that takes all
 * spare width, and a right-hand cluster holding the inline chat mode picker, the Inline-scoped model
 * picker and the send/stop button. While the bar is shown, the placeholder and the model picker
 * follow the inline chat mode the user chose. Key bindings on the field decide what Enter, Shift+Enter, Up and Down do. Up and Down go
 * first to an open prompt-template popup, then to input history when the caret sits at the start
 * or end, and otherwise to normal caret movement. Both Enter and the send button pass through
 * submit. submit records history, clears the field and hands the text plus the currently selected
 * model to the session controller. Every text change refreshes the template popup and, unless the
 * session is locked, the send button.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.chatMode.InlineChatModeViewModel
import com.github.cyvotia.agent.chatMode.component.ChatModePicker
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.chat.input.SendStopActionButtonPanel
import com.github.cyvotia.chat.session.InputHistory
import com.github.cyvotia.chat.session.InputHistoryResult
import com.github.cyvotia.model.CompositeModelService
import com.github.cyvotia.model.ModelPickerFactory
import com.github.cyvotia.model.ModelScope
import com.github.cyvotia.model.UserSelectedModelService
import com.github.cyvotia.model.component.ModelPickerComboBox
import com.github.cyvotia.model.toModelId
import com.github.cyvotia.template.PromptTemplatePopupController
import com.github.cyvotia.template.PromptTemplateScope
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke

class InlineChatInputPanel(
    val inlineChatComponent: InlineChatComponent,
    val editor: Editor,
) : JPanel(GridBagLayout()) {
    private val project: Project = inlineChatComponent.project
    val inputComponent = InlineChatInputComponent(this)
    private var lastUserMessage: String? = null
    internal val inputHistory = InputHistory()
    internal val promptTemplatePopupController =
        PromptTemplatePopupController(inputComponent, listOf(PromptTemplateScope.Inline), project)

    /**
     * Takes its project from editor.project and throws IllegalStateException when that is null,
     * while the rest of the class uses inlineChatComponent.project. If the plugin service has no
     * coroutine scope, a new scope on Dispatchers.Default is created instead.
     */
    val chatSessionController = InlineAgentChatSessionController(
        editor.project ?: throw IllegalStateException("Project is null"),
        CopilotPluginService.getCoroutineScope(project) ?: CoroutineScope(Dispatchers.Default),
        this
    )
    val buttonPanel: SendStopActionButtonPanel
    private val modelPicker: ModelPickerComboBox = project.service<ModelPickerFactory>().createModelPicker(ModelScope.Inline)
    val inlineChatModePicker = ChatModePicker(InlineChatModeViewModel(project))
    private var chatModeJob: Job? = null

    /** True when the session's last answer came in agent mode. */
    val isAgentMode: Boolean
        get() = chatSessionController.lastActiveResponseMessage?.chatMode == "Agent"

    /** What the user asked in agent mode in this session, oldest first. */
    val agentModeInputs: List<String>
        get() = chatSessionController.session.messages
            .filter { it.type == CopilotAgentMessageType.QUERY && it.chatMode == "Agent" }
            .map { it.stringContent }

    private fun getSelectedModel(): ModelId? {
        // Read fresh from UserSelectedModelService on every send rather than cached, and null when
        // no Inline model is selected.
        return project.service<UserSelectedModelService>().getSelectedModel(ModelScope.Inline)?.toModelId()
    }

    init {
        // The send button goes through submit just like the Enter key, so blank input and a locked
        // session are rejected in one place.
        buttonPanel = SendStopActionButtonPanel(
            onSend = {
                val content = inputComponent.text
                submit(content)
            },
            onStop = { chatSessionController.stop() }
        ).also {
            it.border = BorderFactory.createEmptyBorder(8, 0, 8, 8)
        }

        // Rebinding ENTER replaces the text area's default newline insertion, which is why
        // Shift+Enter is bound to insert the newline explicitly below.
        inputComponent.inputMap.put(KeyStroke.getKeyStroke("ENTER"), "submit")
        inputComponent.actionMap.put("submit", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                val content = inputComponent.text
                submit(content)
            }
        })
        inputComponent.inputMap.put(KeyStroke.getKeyStroke("shift ENTER"), "newLine")
        inputComponent.actionMap.put("newLine", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                inputComponent.replaceSelection("\n")
            }
        })
        inputComponent.inputMap.put(KeyStroke.getKeyStroke("UP"), "historyUp")
        inputComponent.actionMap.put("historyUp", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                // An open template popup takes priority, so Up moves its highlight instead of the
                // caret or the history.
                if (promptTemplatePopupController.isPopupEnabled())
                    promptTemplatePopupController.highlightPrevious()
                else if (inputComponent.caretPosition == 0) {
                    // History is consulted only with the caret at offset 0, so Up inside
                    // multi-line text still moves between lines.
                    when (val result = inputHistory.older(inputComponent.text)) {
                        is InputHistoryResult.Success -> {
                            inputComponent.text = result.input
                            // Leaving the caret at 0 lets the next Up press step one entry further
                            // back at once.
                            inputComponent.caretPosition = 0
                        }
                        // if none or not a previous input, do normal up
                        else -> {
                            inputComponent.actionMap.get("caret-up")?.actionPerformed(e)
                        }
                    }
                } else {
                    // If caret-up did not move the caret, it was already on the first line, so the
                    // caret jumps to 0. Example: caret at 5 on the first line, caret-up leaves it
                    // at 5, it is set to 0, and the next Up reaches older().
                    val previousCaretPosition = inputComponent.caretPosition
                    inputComponent.actionMap.get("caret-up")?.actionPerformed(e)
                    if (previousCaretPosition == inputComponent.caretPosition)
                        inputComponent.caretPosition = 0
                }
            }
        })
        inputComponent.inputMap.put(KeyStroke.getKeyStroke("DOWN"), "historyDown")
        inputComponent.actionMap.put("historyDown", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                if (promptTemplatePopupController.isPopupEnabled())
                    promptTemplatePopupController.highlightNext()
                else if (inputComponent.caretPosition == inputComponent.text.length) {
                    when (val result = inputHistory.newer(inputComponent.text)) {
                        is InputHistoryResult.Success -> {
                            inputComponent.text = result.input
                            inputComponent.caretPosition = inputComponent.text.length
                        }

                        is InputHistoryResult.EndOfHistory -> {
                            // Stepping past the newest entry returns to an empty field.
                            inputComponent.text = ""
                        }

                        // NotAPreviousInput -> do normal down
                        is InputHistoryResult.NotAPreviousInput -> {
                            inputComponent.actionMap.get("caret-down")?.actionPerformed(e)
                        }
                    }
                } else {
                    val previousCaretPosition = inputComponent.caretPosition
                    inputComponent.actionMap.get("caret-down")?.actionPerformed(e)
                    if (previousCaretPosition == inputComponent.caretPosition)
                        // When the caret is already on the last line, it moves to the end so that
                        // the next Down reaches newer().
                        inputComponent.caretPosition = inputComponent.text.length
                }
            }
        })

        val chatModePickConstraints = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.EAST
        }
        // 模型选择组件
        val modelPickConstraints = GridBagConstraints().apply {
            gridx = 1
            gridy = 0
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.EAST
        }
        // 发送按钮
        val sendButtonConstraints = GridBagConstraints().apply {
            gridx = 2
            gridy = 0
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.EAST
        }
        // 北-东 面板
        val northEastPanel = JPanel(GridBagLayout()).apply {
            isOpaque = false
            add(inlineChatModePicker.combobox, chatModePickConstraints)
            add(modelPicker, modelPickConstraints)
            add(buttonPanel, sendButtonConstraints)
        }
        val iconConstraints = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.NORTHEAST
        }
        val inputConstraints = GridBagConstraints().apply {
            gridx = 1
            gridy = 0
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.CENTER
            // Only the input column has weight, so it absorbs all extra width while the icon and
            // cluster keep their preferred sizes. The NORTHEAST anchors keep them at the top when
            // the field grows taller.
            weightx = 1.0
        }
        val northEastPanelConstraints = GridBagConstraints().apply {
            gridx = 2
            gridy = 0
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.NORTHEAST
        }

        // Non-opaque so the parent's background shows through.
        isOpaque = false

        this.add(JLabel(CopilotIcons.COPILOT).also {
            it.border = BorderFactory.createEmptyBorder(11, 8, 11, 0)
        }, iconConstraints)
        this.add(inputComponent, inputConstraints)
        this.add(northEastPanel, northEastPanelConstraints)

        inputComponent.document.whenTextChanged { _ ->
            promptTemplatePopupController.updateState(inputComponent.text)
            // While the session is locked the button is left as it is; otherwise showSendButton
            // gets a predicate on whether the field has text.
            if(!chatSessionController.isLocked()) {
                buttonPanel.showSendButton { inputComponent.text.isNotEmpty() }
            }
        }

    }

    /** Follows the inline chat mode while the bar is shown: at once on being added, then on every change. */
    override fun addNotify() {
        super.addNotify()
        chatModeJob?.cancel()
        chatModeJob = (CopilotPluginService.getCoroutineScope(project) ?: CoroutineScope(Dispatchers.Default)).launch {
            AddNotifyModeUpdater(this@InlineChatInputPanel).update(inlineChatModePicker.currentChatMode.value)
            ChatModeCollector(this@InlineChatInputPanel).collect()
        }
    }

    override fun removeNotify() {
        chatModeJob?.cancel()
        super.removeNotify()
    }

    /** The first question's placeholder; once a question was asked, the follow-up placeholder stays. */
    fun updatePlaceholderForMode(chatMode: ChatMode) {
        if (chatSessionController.session.messages.any { it.type == CopilotAgentMessageType.QUERY }) return
        val key = if (chatMode.isAgentKind || chatMode.isInlineAgentKind) "copilot.chat.inline.placeholder.agent" else "copilot.chat.inline.placeholder.ask"
        inputComponent.updatePlaceholder(CopilotBundle.get(key))
    }

    /** Selects the model the mode names (`Name (Provider)`), if any is known by that name. */
    fun updateModelPickerForMode(chatMode: ChatMode) {
        val (name, provider) = ChatMode.parseModel(chatMode.model ?: return)
        if (name.isEmpty()) return
        service<CompositeModelService>().getModel(name, provider.ifEmpty { null })?.let { modelPicker.setSelectedModel(it) }
    }

    /**
     * Whitespace-only text and a locked session both make this a silent no-op, and the field keeps
     * its text in those cases.
     */
    internal fun submit(content: String) {
        if (content.isBlank()) {
            return
        }

        if (chatSessionController.isLocked()) {
            return
        }

        val userInput = content
        lastUserMessage = userInput
        // The entry is added to history before the field is cleared. Clearing fires the
        // text-change listener, which updates the popup and button with empty text before
        // sendMessage runs.
        inputHistory.add(userInput)
        inputComponent.text = ""

        chatSessionController.sendMessage(userInput, getSelectedModel())

    }
}
