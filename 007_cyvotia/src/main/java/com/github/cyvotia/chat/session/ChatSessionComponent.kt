package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.conversation.ConversationServiceFactory
import com.github.cyvotia.chat.conversation.Users
import com.github.cyvotia.chat.input.CopilotChatInputPanel
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.message.CopilotMessageComponent
import com.github.cyvotia.chat.message.MessageComponent
import com.github.cyvotia.chat.message.UserMessageComponent
import com.github.cyvotia.chat.panels.VerticalStackWrappingPanel
import com.github.cyvotia.chat.window.ChatLockListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.Gaps
import com.intellij.ui.dsl.gridLayout.HorizontalAlign

import java.awt.BorderLayout
import java.awt.event.AdjustmentEvent
import java.util.concurrent.Future

import javax.swing.JPanel

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ChatSessionComponent(project: Project, chatSession: ChatSession = ChatSession()) : JPanel(BorderLayout()) {
  private val conversationService = ConversationServiceFactory.create()
  private val messagePanel = VerticalStackWrappingPanel()
  private val chatInputPanel: CopilotChatInputPanel
  private val scrollPane: JBScrollPane

  init {
    chatInputPanel = CopilotChatInputPanel(project)

    // Create a scrollpane to hold the message panel.
    scrollPane =
        JBScrollPane(messagePanel).apply {
          // The scroll pane and viewport are transparent, so the enclosing background shows behind
          // the messages.
          isOpaque = false
          viewport.isOpaque = false
          border = null

          // Jumps to the bottom when a value-changed adjustment reports the top position after the
          // content grows.
          var lastMaximum = verticalScrollBar.maximum
          verticalScrollBar.addAdjustmentListener { event ->
            if (event.adjustmentType == AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED) {
              val grew = verticalScrollBar.maximum != lastMaximum
              lastMaximum = verticalScrollBar.maximum
              if (event.value == 0 && grew) {
                // Scrolling up to the very top by hand leaves the view where it is.
                verticalScrollBar.value = verticalScrollBar.maximum
              }
            }
          }
        }

    // Stored messages are replayed in order. Each QUERY is shown as a user message without being
    // sent to the service again. Other types are skipped.
    chatSession.messages.forEach { message: ChatMessage ->
      when (message.type) {
        ChatMessageType.WELCOME -> addWelcomeMessage(message)
        ChatMessageType.QUERY ->
            ApplicationManager.getApplication().invokeLater {
              messagePanel.add(UserMessageComponent(message))
            }
        ChatMessageType.RESPONSE -> addCopilotMessage(message)
        else -> {}
      }
    }

    val textInputPanel = panel {
      row { cell(chatInputPanel).horizontalAlign(HorizontalAlign.FILL) }
      // 25-pixel gaps on every side of the input row.
      customize(Gaps(25, 25, 25, 25))
    }

    add(scrollPane, BorderLayout.CENTER)
    add(textInputPanel, BorderLayout.PAGE_END)
  }

  private fun addWelcomeMessage(message: ChatMessage) {
    messagePanel.add(MessageComponent(message))
    redraw()
  }

  /**
   * Adds a user message to the chat session and streams the Copilot reply into a response message.
   *
   * @param message The user message to be added.
   * @return a Future representing pending completion of the task.
   */
  internal fun addUserMessage(message: ChatMessage): Future<*> {
    val future =
        ApplicationManager.getApplication().executeOnPooledThread {
          // The pooled thread only hands work to the UI thread, so everything below runs there.
          ApplicationManager.getApplication().invokeLater {
            messagePanel.add(UserMessageComponent(message))

            // Immediately show a placeholder response until the first token arrives.
            val copilotChatMessage =
                ChatMessage(
                    user = Users.copilotUser,
                    type = ChatMessageType.RESPONSE,
                    content = "Thinking...",
                )
            // The component is added in a later invokeLater, so it lands after the user message.
            val copilotMessage = addCopilotMessage(copilotChatMessage)

            // Query the AI and stream the response to the chat window.
            runBlocking {
              // runBlocking returns only after this launched block finishes.
              launch {
                // True until the first token replaces the "Thinking..." placeholder.
                var isReply = true

                // Notify listeners that the chat is locked.
                val publisher =
                    ApplicationManager.getApplication()
                        .messageBus
                        .syncPublisher(ChatLockListener.topic)
                // The lock is published before the query is sent. Nothing in this method unlocks
                // it.
                publisher.onChatLock()

                conversationService.onReply(message) { content ->
                  ApplicationManager.getApplication().invokeLater {
                    // Remove the "Thinking..." message.
                    if (isReply) {
                      // isReply is read and written only inside invokeLater callbacks, so the
                      // placeholder is cleared exactly once.
                      isReply = false
                      // The placeholder text is held in the chat message content,
                      // and streamed tokens are appended to it. Clearing it first
                      // keeps "Thinking..." out of the displayed reply.
                      copilotMessage.chatMessage.content = ""
                    }

                    // Stream the message from the API to the chat window.
                    copilotMessage.updateContent(content)
                    redraw()
                  }
                }
              }
            }
          }
        }

    // The future completes once the task has been posted to the UI thread, not when the reply
    // finishes.
    return future
  }

  private fun addCopilotMessage(message: ChatMessage): CopilotMessageComponent {
    val copilotMessage = CopilotMessageComponent(message)
    // The component is returned before it is added, so callers may update it before it becomes
    // visible.
    ApplicationManager.getApplication().invokeLater { messagePanel.add(copilotMessage) }
    return copilotMessage
  }

  /**
   * Redraws and repaints the vertical scroll pane.
   *
   * This function performs the following actions:
   * 1. If the parent is not null, invalidates the parent component.
   * 2. If the parent is not null, revalidates the parent component.
   * 3. If the parent is not null, repaints the parent component.
   * 4. Scrolls to the bottom of the scroll pane by setting the vertical scroll bar value to its maximum value.
   */
  private fun redraw() {
    // parent is null until this component is attached to a container.
    if (parent != null) parent.invalidate()
    if (parent != null) parent.revalidate()
    if (parent != null) parent.repaint()
    scrollPane.verticalScrollBar.value = scrollPane.verticalScrollBar.maximum
  }
}
