package com.github.cyvotia.agent.chatMode.component

import javax.swing.DefaultComboBoxModel

/**
 * Combo box model in which action items trigger their link instead of becoming selected,
 * and disabled items cannot be selected.
 */
class ChatModeComboBoxModel : DefaultComboBoxModel<ChatModeItem>() {
  /**
   * Last accepted Mode. Disabled items and actions never change it, so the combo keeps showing it
   * after an action is clicked.
   */
  private var selectedNonSeparatorItem: ChatModeItem? = null

  override fun setSelectedItem(anItem: Any?) {
    // Null and foreign values skip the filtering and go straight to the base model.
    if (anItem !is ChatModeItem) {
      super.setSelectedItem(anItem)
      return
    }

    when (anItem) {
      is ChatModeItem.Mode -> {
        if (anItem.isDisabled) {
          return
        }

        // Allow selection of this item
        selectedNonSeparatorItem = anItem
        super.setSelectedItem(anItem)
      }

      is ChatModeItem.Action -> {
        if (anItem.isDisabled) {
          return
        }
        // Trigger the action and prevent further changes to the selected item
        anItem.actionLink.doClick()
        return
      }
    }
  }

  /**
   * Falls back to the base model only until a Mode has been accepted.
   */
  override fun getSelectedItem(): Any? {
    // Return the last selected non-separator item
    return selectedNonSeparatorItem ?: super.getSelectedItem()
  }
}
