package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.agent.edit.session.EditSessionController
import com.github.cyvotia.style.Style
import com.github.cyvotia.template.PromptTemplatePopupController
import com.github.cyvotia.template.PromptTemplateScope
import com.github.cyvotia.ui.Font
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.ui.components.JBTextArea

/**
 * The text area of an edit session's input. Keys are routed by its [EditInputController]: Enter sends the text through
 * [sendUserMessage], Shift+Enter breaks the line, Up and Down walk the session's history. Typing "/" offers the edit
 * panel's commands; the client-side ones clear the input ("clear") or add the open files to the working set
 * ("add_open_files").
 */
class CopilotEditInputTextArea(
    editSessionController: EditSessionController,
    onClearInput: () -> Unit,
    onAddAllOpenFiles: () -> Unit,
    sendUserMessage: (String) -> Unit,
) : JBTextArea() {
    private val promptTemplatePopupController = PromptTemplatePopupController(
        this,
        listOf(PromptTemplateScope.EditsPanel),
        editSessionController.project,
        { templateId ->
            when (templateId) {
                "clear" -> onClearInput()
                "add_open_files" -> onAddAllOpenFiles()
            }
        },
    )

    val editInputController = EditInputController(this, editSessionController, promptTemplatePopupController, sendUserMessage)

    init {
        isOpaque = true
        lineWrap = true
        wrapStyleWord = true
        font = Font.medium
        border = Style.Borders.ChatInputTextAreaInternalBorder
        background = Style.Colors.InputArea.Background
        getEmptyText().text = "Edit files in your working set"
        document.whenTextChanged {
            promptTemplatePopupController.updateState(text)
            editInputController.updateInput(text)
        }
    }
}
