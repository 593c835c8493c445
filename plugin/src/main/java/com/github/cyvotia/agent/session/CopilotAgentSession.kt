/*
 * Holds the state of one agent conversation: identity, owner, timestamps, name, pending input,
 * input history, working set and messages. A new session gets a random UUID id and all three
 * timestamps set to the creation instant. It also gets a default name from the bundle, marked as
 * chosen by Copilot. The conversationId starts blank, and setting it marks the session as
 * initialized.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.message.WelcomeMessageSetting
import com.github.cyvotia.chat.session.InputHistory
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.utils.getNow
import java.util.UUID
import kotlinx.datetime.Instant

data class CopilotAgentSession(
  override val id: String = generateId(),
  var conversationId: String = "",
  val user: GitHubUser = GitHubUser(),
  val createdAt: Instant = Instant.getNow(),
  var activeAt: Instant = createdAt,
  var modifiedAt: Instant = createdAt,
  val name: CopilotAgentSessionName = defaultName(),
  val source: CopilotAgentSessionSource = CopilotAgentSessionSource.PANEL,
  var input: String? = null,
  val history: InputHistory = InputHistory(),
  val addWelcomeMessage: Boolean = true,
  val workingSet: MutableList<WorkingSetItem> = mutableListOf(),
) : Session {

  /**
   * Declared in the body, so it is left out of the generated equals, hashCode and copy; a copy
   * starts with its own message list.
   */
  val messages: MutableList<CopilotAgentMessage> = mutableListOf()

  /**
   * Runs after messages is initialized, so the welcome message is the first entry; with
   * addWelcomeMessage false the list starts empty.
   */
  init {
    if (addWelcomeMessage) {
      addWelcomeMessage()
    }
  }

  /** None takes the welcome message out of a session that is not yet shown. */
  var welcomeMessageSetting: WelcomeMessageSetting = WelcomeMessageSetting.Default
    set(value) {
      field = value
      if (value == WelcomeMessageSetting.None) {
        messages.removeIf { it.type == CopilotAgentMessageType.WELCOME }
      }
    }

  /**
   * A conversationId of only whitespace still counts as not initialized.
   */
  fun isInitialized(): Boolean {
    return conversationId.isNotBlank()
  }

  fun isNotInitialized(): Boolean {
    return !isInitialized()
  }

  /** Marks the session as changed now. */
  fun updateDate() {
    modifiedAt = Instant.getNow()
  }

  private fun addWelcomeMessage() {
    messages.add(CopilotAgentMessage.welcomeMessage(user.name))
  }

  companion object {
    private fun defaultName(): CopilotAgentSessionName {
      return CopilotAgentSessionName(
        value = CopilotBundle["copilot.agent.session.action.new.conversation"],
        source = CopilotAgentSessionNameSource.COPILOT,
      )
    }

    private fun generateId() = UUID.randomUUID().toString()
  }
}
