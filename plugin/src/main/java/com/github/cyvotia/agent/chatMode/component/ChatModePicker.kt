package com.github.cyvotia.agent.chatMode.component

import com.github.cyvotia.agent.chatMode.ChatModeViewModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import kotlinx.coroutines.flow.StateFlow
import java.awt.event.ItemEvent

/**
 * A chat mode combo box over a [ChatModeViewModel]: it lists the view model's modes, starts on its
 * current mode and hands the user's pick to it; [currentChatMode] is the view model's mode.
 */
class ChatModePicker(private val viewModel: ChatModeViewModel) {
    val currentChatMode: StateFlow<ChatMode> get() = viewModel.currentChatMode

    val combobox = ChatModeComboBox(viewModel.chatModesWithState.value, viewModel.actionLink.value).apply {
        setSelectedMode(viewModel.currentChatMode.value)
        addItemListener { e ->
            val item = e.item
            if (e.stateChange == ItemEvent.SELECTED && item is ChatModeItem.Mode && !viewModel.selectChatMode(item.mode)) {
                setSelectedMode(viewModel.currentChatMode.value)
            }
        }
    }
}
