/*
 * Copies a chat code block's editor text to the clipboard from a toolbar button, shows an
 * informational notification and reports the copy to the conversation service. Nothing happens
 * without a service or when the text is blank. The report is only sent when the message has a turn
 * id. A report failure is logged and leaves the clipboard copy in place.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotNotifications
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyKind
import com.github.cyvotia.chat.message.codeblock.CodeBlock
import com.github.cyvotia.chat.utils.copyToClipBoard
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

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
    CopilotIcons.Copy,
) {
    override fun actionPerformed(e: AnActionEvent) {
        // A missing service stops the whole action, so even the clipboard copy is skipped.
        if (conversationService == null) {
            log.debug("Conversation service is null")
            return
        }

        val contents = codeBlock.editorTextField.text
        // Whitespace-only text skips the clipboard, the notification and the report.
        if (contents.isNotBlank()) {
            contents.copyToClipBoard()
            val copyNotification = CopilotNotifications.createFullContentNotification(
                CopilotBundle.get("copilot.chat.message.code.block.copy.title"),
                CopilotBundle.get("copilot.chat.message.code.block.copy.message"),
                NotificationType.INFORMATION,
                true,
            )
            copyNotification.notify(e.project)
            // The Swing timer fires once, because isRepeats is false, on the event thread after
            // 3000 ms, and expires the notification.
            val notificationTimer = Timer(3000) { copyNotification.expire() }
            notificationTimer.isRepeats = false
            notificationTimer.start()
            try {
                // The whole block was copied, so the text length is passed for both the copied
                // length and the total length.
                if (chatMessage.turnId != null) {
                    conversationService.copyCodeBlock(
                        CopyCodeBlockCommand(
                            chatMessage.turnId!!,
                            codeBlockIndex,
                            CopyKind.TOOLBAR.value,
                            contents.length,
                            contents.length,
                            contents,
                        ),
                    )
                }
            } catch (e: Exception) {
                log.warn("Failed to copy code block", e)
            }
        }
    }
}
