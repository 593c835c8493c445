package com.github.cyvotia.agent.chatMode.component

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.ui.components.ActionLink

/**
 * Represents an item in the chat mode combo box.
 * Can be a mode item or an action item, optionally prefixed with a separator.
 * An item can be disabled (visible but not selectable).
 */
sealed class ChatModeItem(
  val separator: ListSeparator? = null,
  open val isDisabled: Boolean = false
) {
  /**
   * Represents a chat mode item
   */
  class Mode(
    val mode: ChatMode,
    separator: ListSeparator? = null,
    override val isDisabled: Boolean = false
  ) : ChatModeItem(separator, isDisabled)

  /**
   * Represents an action item
   */
  class Action(
    val actionLink: ActionLink,
    separator: ListSeparator? = null,
    override val isDisabled: Boolean = false
  ) : ChatModeItem(separator, isDisabled)
}
