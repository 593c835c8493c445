/*
 * Toolbar action that copies a chat code block to the clipboard, or only the selection when the
 * embedded editor has one. It queues the text with CopyPasteService so that a later paste can be
 * traced back to this block. It shows a short-lived notification everywhere except editor inlays
 * and reports a toolbar copy to the conversation service. With no conversation service it does
 * nothing at all.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotNotifications
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopySource
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.utils.copyToClipBoard
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.keymap.KeymapManager
import javax.swing.KeyStroke
import javax.swing.Timer

class CopyCodeBlockAction(
    private val codeBlockIndex: Int,
    private val chatMessage: ChatMessage,
    val codeBlock: CodeBlock,
    private val conversationService: ConversationService?,
    private val log: Logger = GitHubLogger(CopyCodeBlockAction::class.java),
) : AnAction(
    CopilotBundle.get("copilot.chat.message.code.block.copy.action.title"),
    CopilotBundle.get("copilot.chat.message.code.block.copy.action.description"),
    CopilotIcons.Copy
) {
    init {
        // Uses Cmd+C when the active keymap's name contains "Mac" and Ctrl+C otherwise.
        val currentKeymap = KeymapManager.getInstance().activeKeymap
        if (currentKeymap.name.contains("Mac")) {
            shortcutSet = CustomShortcutSet(
                KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, java.awt.event.InputEvent.META_DOWN_MASK))
        } else {
            shortcutSet = CustomShortcutSet(
                KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, java.awt.event.InputEvent.CTRL_DOWN_MASK))
        }
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        // Update checks for this action run on the event dispatch thread.
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(e: AnActionEvent) {
        if (conversationService === null) {
            log.debug("Conversation service is null")
            return
        }

        val editor = codeBlock.editorTextField.editor
        // A selection takes priority; with no editor or no selection the whole field text is used,
        // so selecting 5 of 40 characters copies 5, and no selection copies all 40.
        val codeBlockContents = when (editor?.selectionModel?.hasSelection()) {
            true -> editor?.selectionModel?.selectedText
            else -> null
        } ?: codeBlock.editorTextField.text

        // This runs before the blank check, so even blank text is queued; the total is always the
        // full field length.
        CopyPasteService.queueCopyContext(
            TextBlockContext(
                codeBlockContents,
                conversationService,
                chatMessage,
                codeBlockIndex,
                codeBlock.editorTextField.text.length
            )
        )

        // Blank text is not copied, announced or reported.
        if (codeBlockContents.isBlank()) {
            return
        }

        copyToClipBoard(codeBlockContents)

        // Inside the "EditorInlay" place the notification is skipped, but the copy is still
        // reported.
        if (e.place != "EditorInlay") {
            val notification = CopilotNotifications.createFullContentNotification(
                title = CopilotBundle.get("copilot.chat.message.code.block.copy.title"),
                content = CopilotBundle.get("copilot.chat.message.code.block.copy.message"),
                type = NotificationType.INFORMATION,
                showOnce = true
            )
            notification.notify(e.project)

            // Hide after 3 seconds
            val timer = Timer(3000) {
                notification.expire()
            }

            // Single-shot, so expire runs once and the timer then stops.
            timer.isRepeats = false
            timer.start()
        }

        try {
            // Reporting needs a turn id, so text from messages without one is copied but not
            // reported.
            if (chatMessage.turnId != null) {
                conversationService.copyCodeBlock(
                    CopyCodeBlockCommand(
                        sessionSource = conversationService.sessionController.session.source.rpcValue,
                        turnId = chatMessage.turnId!!,
                        blockIndex = codeBlockIndex,
                        copySource = CopySource.TOOLBAR.rpcValue,
                        copiedCharacters = codeBlockContents.length,
                        totalCharacters = codeBlock.editorTextField.text.length,
                        copiedText = codeBlockContents
                    )
                )
            }
        } catch (e: Exception) {
            // A reporting failure only logs a warning; the clipboard already holds the text by
            // this point.
            log.warn("Failed to copy code block", e)
        }
    }
}
