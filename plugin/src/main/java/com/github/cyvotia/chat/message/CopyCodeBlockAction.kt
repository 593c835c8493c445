/*
 * Copies a code block's text to the clipboard, shows a notification that expires after three
 * seconds, then sends a CopyCodeBlockCommand when a report function and a turn id are both
 * present. Text and turn id come from lambdas called at click time, so the editor's current
 * contents and the message's current turn are used.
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
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

import javax.swing.Timer

/**
 * Toolbar action that copies one code block's editor text and reports the copy for the message's
 * turn. codeBlockIndex identifies the block within its message. The agent chat's code blocks give
 * their text, their answer's turn and the agent's report; the classic chat's give their
 * message, block and conversation service.
 */
class CopyCodeBlockAction(
    private val codeBlockIndex: Int,
    private val turnId: () -> String?,
    private val code: () -> String,
    private val conversationService: ((CopyCodeBlockCommand) -> Unit)?,
    private val log: Logger = GitHubLogger(CopyCodeBlockAction::class.java)
) : AnAction(
    CopilotBundle.get("copilot.chat.message.code.block.copy.action.title"),
    CopilotBundle.get("copilot.chat.message.code.block.copy.action.description"),
    CopilotIcons.Copy
) {
    /**
     * Wraps the service's copyCodeBlock in a function; a null service gives a null function, which
     * makes actionPerformed do nothing.
     */
    constructor(codeBlockIndex: Int, chatMessage: ChatMessage, codeBlock: CodeBlock, conversationService: ConversationService?) :
        this(codeBlockIndex, { chatMessage.turnId }, { codeBlock.editorTextField.text }, conversationService?.let { service -> { service.copyCodeBlock(it) } })

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        // Without a report function nothing is copied at all, not only the report skipped.
        if (conversationService == null) {
            log.debug("Conversation service is null")
            return
        }

        val codeBlockContents = code()
        // Blank or whitespace-only text copies nothing, shows no notification and sends no report.
        if (codeBlockContents.isNotBlank()) {
            copyToClipBoard(codeBlockContents)
            val notification = CopilotNotifications.createFullContentNotification(
                CopilotBundle.get("copilot.chat.message.code.block.copy.title"),
                CopilotBundle.get("copilot.chat.message.code.block.copy.message"),
                NotificationType.INFORMATION,
                true
            )
            notification.notify(e.project)
            // One-shot Swing timer that expires the notification after 3000 ms; without isRepeats
            // = false, expire would run every 3 seconds.
            Timer(3000) { notification.expire() }.apply {
                isRepeats = false
                start()
            }

            try {
                val turnId = turnId()
                // A null turn id keeps the clipboard copy and the notification; only the report is
                // skipped.
                if (turnId != null) {
                    // The whole block is copied, so copied and total characters are both the text
                    // length, e.g. 9 and 9 for "val x = 1".
                    conversationService(
                        CopyCodeBlockCommand(
                            turnId = turnId,
                            codeBlockIndex = codeBlockIndex,
                            copyType = CopyKind.TOOLBAR.value,
                            copiedCharacters = codeBlockContents.length,
                            totalCharacters = codeBlockContents.length,
                            copiedText = codeBlockContents
                        )
                    )
                }
            } catch (e: Exception) {
                // Reached only after the clipboard copy; a failure in the turn id lambda or the
                // report is logged, not shown to the user.
                log.warn("Failed to copy code block", e)
            }
        }
    }
}
