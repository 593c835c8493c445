/*
 * Restores a user message's checkpoint. After a confirmation dialog, each file reference in the
 * message's working set that carries original content is rewritten with that content. The edit
 * session is then rolled back to this message, and the message text is put back into the input
 * box. The action is shown and enabled only while the message has restorable files.
 */
package com.github.cyvotia.edit.message

import com.github.cyvotia.edit.message.workingSet.FileEditReference
import com.github.cyvotia.agent.edit.session.EditSessionController
import com.github.cyvotia.platform.utils.FileUtil
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFileManager

/**
 * Action that restores files to their checkpoint content and restores the session to this message.
 * Appears as an icon button in the action buttons panel.
 */
class RestoreAction(
    private val editMessage: EditMessage,
    private val messageComponent: EditMessageComponent,
) : AnAction("Restore to Checkpoint", "Restore files to checkpoint content", AllIcons.Actions.Undo) {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        val project = messageComponent.project

        // Ask for confirmation before restoring the files
        val options = arrayOf("Restore", "Cancel")
        // Index 0 is the default button and matches "Restore". Any other result, such as closing
        // the dialog, aborts before anything is changed.
        val result = Messages.showDialog(
            project,
            "This will restore all files to their checkpoint state. Do you still want to proceed?",
            "Restore to Checkpoint?",
            options,
            0,
            Messages.getQuestionIcon()
        )

        // If the user did not press the primary (Restore) button, abort
        if (result != 0) return

        // The files' current content is kept first, so that Undo Restore can put it back.
        (messageComponent.conversationService.sessionController as? EditSessionController)?.keepFilesBeforeRestore(editMessage)

        // A reference is skipped when it has no original content or when its URI no longer
        // resolves to a file, so one missing file does not stop the others from being restored. A
        // file that holds its checkpoint content is left as it is, with its pending change.
        editMessage.workingSet.filterIsInstance<FileEditReference>().forEach { fileRef ->
            val originalContent = fileRef.originalContent ?: return@forEach
            val file = VirtualFileManager.getInstance().findFileByUrl(fileRef.uri) ?: return@forEach
            if (FileUtil.contentHasChanges(file, originalContent)) FileUtil.updateDocumentContent(messageComponent.project, file, originalContent)
        }

        // Restore the session to this message
        (messageComponent.conversationService.sessionController as? EditSessionController)?.let {
            // The session is rolled back only after the files are rewritten. It is skipped
            // entirely when the controller is not an EditSessionController.
            it.restoreToMessage(messageComponent)

            /* Also push the user message back into the input-box for convenience */
            it.component.inputPanel.let { inputPanel ->
                val inputArea = inputPanel.textInputArea ?: return@let
                val inputController = inputArea.editInputController
                val userText = editMessage.content

                // The text is pushed only when the input area has a controller. The controller and
                // the text area are both set so they hold the same text.
                if (inputController != null) {
                    inputController.updateInput(userText)
                    inputArea.text = userText
                    inputArea.requestFocusInWindow()
                }
            }
        }
    }

    override fun update(e: AnActionEvent) {
        // Visibility and enablement come from the same check, so the button disappears rather than
        // being greyed out.
        e.presentation.isVisible = editMessage.hasRestorableFiles()
        e.presentation.isEnabled = editMessage.hasRestorableFiles()
        super.update(e)
    }
}
