/*
 * Maps each chat mode to a factory that builds a combo box for that mode, so every lookup returns
 * a new instance.
 */
package com.github.cyvotia.chat.input

object ChatModeSwitcher {

    private val comboBoxes: Map<ChatMode, () -> ChatModeComboBox> = mapOf(
        ChatMode.Ask to { ChatModeComboBox(ChatMode.Ask) },
        ChatMode.Edit to { ChatModeComboBox(ChatMode.Edit) },
        ChatMode.Agent to { ChatModeComboBox(ChatMode.Agent) }
    )

    fun getComboBoxForMode(currentMode: ChatMode): ChatModeComboBox {
        // A mode missing from the map makes the lookup null, which throws
        // IllegalArgumentException.
        return comboBoxes[currentMode]?.invoke()
            ?: throw IllegalArgumentException("No combo box found for mode: $currentMode")
    }
}
